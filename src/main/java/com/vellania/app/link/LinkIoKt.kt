package com.vellania.app.link

// Axın sonu markeri (boş massiv).
internal val EOF_MARK = ByteArray(0)
