/*
 * Encodes text as a QR code with ZXing and shows it in Compose. qrBitmap asks QRCodeWriter for a
 * size-by-size bit matrix and paints each module black or white into a bitmap. QrImage builds that
 * bitmap once per text and draws it at 220 dp on a white, padded background, so the white margin
 * surrounds the code even on a dark theme.
 */
package com.vellania.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Renderiza un texto como QR (negro sobre blanco por buen contraste). */
fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    // Pixels are set one at a time, so the default size of 512 costs 512 × 512 = 262,144 setPixel
    // calls for each encode.
    for (x in 0 until size) for (y in 0 until size) {
        bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    return bmp
}

@Composable
fun QrImage(text: String) {
    // Keyed on text, so recomposition reuses the bitmap and only a new string triggers another
    // encode.
    val bmp = remember(text) { qrBitmap(text) }
    Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = "Código QR",
        modifier = Modifier
            .size(220.dp)
            .background(Color.White)
            .padding(8.dp),
    )
}
