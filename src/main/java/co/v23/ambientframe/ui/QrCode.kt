package co.v23.ambientframe.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * [url] as a square QR code of [size], dark modules in [foreground] on [background]; the code
 * keeps its quiet zone of four modules.
 */
@Composable
fun QrCode(url: String, size: Dp, foreground: Color, background: Color) {
    // Encoded at one pixel per module; the canvas scales the modules up.
    val matrix = remember(url) { QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(size).background(background)) {
        val cell = this.size.width / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) drawRect(foreground, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
