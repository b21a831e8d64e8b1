package com.vellania.app.link

import java.io.InputStream
import java.io.OutputStream

/** Link üçün məlumat kanalı: giriş/çıxış/bağla (+isteğe bağlı oxuma timeout-u). */
class LinkIo(
    val input: InputStream,
    val output: OutputStream,
    val close: () -> Unit,
    val setReadTimeout: (Int) -> Unit = {},
)

// Axın sonu markeri (boş massiv).
internal val EOF_MARK = ByteArray(0)
