/*
 * Draws text as a QR code bitmap with ZXing, using one app color for set modules and another for
 * unset ones, and returns null if encoding fails.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.zenlero.cloudmanager.R

class QRCodeCreator {

    fun createBitmap(context: Context, content: String, w: Int, h: Int): Bitmap? {
        val result: BitMatrix
        try {
            // Encoding errors, such as empty content, are caught and turned into null.
            result = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE, w, h, null
            )
        } catch (e: IllegalArgumentException) {
            return null
        } catch (e: WriterException) {
            return null
        }
        // The bitmap takes the matrix size, which ZXing may enlarge beyond w and h to fit the
        // code.
        val bitMatrixWidth = result.width
        val bitMatrixHeight = result.height
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)

        val color1 = ContextCompat.getColor(context, R.color.qr_code_color1)
        val color2 = ContextCompat.getColor(context, R.color.qr_code_color2)

        for (y in 0 until bitMatrixHeight) {
            // Pixels are stored row by row: at width 100, point x=3, y=2 goes to index 203.
            val offset = y * bitMatrixWidth
            for (x in 0 until bitMatrixWidth) {
                pixels[offset + x] = if (result.get(x, y)) color1 else color2
            }
        }
        val bitmap = Bitmap.createBitmap(
            bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888
        )
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }

}
