package com.vellania.app.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Decodifica códigos QR desde los frames de CameraX y devuelve el contenido.
 * La decodificación se hace en local con ZXing.
 */
internal class QrAnalyzer(private val onFound: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
            )
        )
    }

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            // PlanarYUVLuminanceSource recibe el stride de fila (rowStride) para
            // manejar el padding del plano Y del ImageProxy.
            val src = PlanarYUVLuminanceSource(
                bytes, plane.rowStride, image.height,
                0, 0, image.width, image.height, false,
            )
            val bitmap = BinaryBitmap(HybridBinarizer(src))
            onFound(reader.decodeWithState(bitmap).text)
        } catch (_: Exception) {
            // Sin código en este frame o imagen no decodable: se ignora.
        } finally {
            reader.reset()
            image.close()
        }
    }
}
