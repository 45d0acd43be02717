// Stand-in for the capture classes of zxing's Android app (com.google.zxing.client.android): QRActivity, CaptureActivityHandler, ViewfinderView.
package com.google.zxing.client.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.client.android.camera.CameraManager
import com.google.zxing.common.HybridBinarizer
import com.zenlero.cloudmanager.R

/** The screen that scans: it gets every decoded text through [handleDecode]. */
interface QRActivity {
    fun handleDecode(rawResult: String, barcode: Bitmap, scaleFactor: Float)
    fun drawViewfinder()
    fun getViewfinderView(): ViewfinderView?
    fun getHandler(): Handler?
    fun getCameraManager(): CameraManager?
}

/**
 * Runs on the main thread: starts the preview and asks a decode thread for one frame at a time.
 * A decoded frame reaches [QRActivity.handleDecode]; R.id.decode_failed asks for the next frame.
 */
class CaptureActivityHandler(
    private val activity: QRActivity,
    decodeFormats: Collection<BarcodeFormat>?,
    private val cameraManager: CameraManager
) : Handler(Looper.getMainLooper()) {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to (decodeFormats ?: listOf(BarcodeFormat.QR_CODE))))
    }
    private val decodeThread = HandlerThread("DecodeThread").apply {
        isDaemon = true
        start()
    }
    private val decodeHandler = Handler(decodeThread.looper) { msg ->
        decode(msg.obj as ByteArray, msg.arg1, msg.arg2)
        true
    }

    init {
        cameraManager.startPreview()
        requestFrame()
    }

    private fun requestFrame() {
        cameraManager.requestPreviewFrame(decodeHandler, 0)
        activity.drawViewfinder()
    }

    /** Decodes the luminance (Y) plane of one frame; a thumbnail of the frame goes with the text. */
    private fun decode(data: ByteArray, width: Int, height: Int) {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
        if (result == null) {
            obtainMessage(R.id.decode_failed).sendToTarget()
            return
        }
        val thumbnail = Bitmap.createBitmap(source.renderThumbnail(), source.thumbnailWidth, source.thumbnailHeight, Bitmap.Config.ARGB_8888)
        obtainMessage(DECODE_SUCCEEDED, Triple(result.text, thumbnail, source.thumbnailWidth.toFloat() / width)).sendToTarget()
    }

    /** Stops the preview and the decode thread; no decoded frame arrives after it. */
    fun quitSynchronously() {
        cameraManager.stopPreview()
        decodeThread.quit()
        removeMessages(DECODE_SUCCEEDED)
        removeMessages(R.id.decode_failed)
    }

    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(message: Message) {
        when (message.what) {
            DECODE_SUCCEEDED -> {
                val (text, thumbnail, scale) = message.obj as Triple<String, Bitmap, Float>
                activity.handleDecode(text, thumbnail, scale)
            }
            R.id.decode_failed -> requestFrame()
        }
    }

    private companion object {
        const val DECODE_SUCCEEDED = 1 // resource ids (R.id.decode_failed) are far above it
    }
}

/** Darkens the preview around a centred square in which the code is to be held. */
class ViewfinderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.argb(0x60, 0, 0, 0) }
    private var cameraManager: CameraManager? = null

    fun setCameraManager(cameraManager: CameraManager?) {
        this.cameraManager = cameraManager
    }

    fun drawViewfinder() = postInvalidate()

    override fun onDraw(canvas: Canvas) {
        if (cameraManager == null) return
        val side = minOf(width, height) * 5 / 8
        val left = (width - side) / 2f
        val top = (height - side) / 2f
        canvas.drawRect(0f, 0f, width.toFloat(), top, paint)
        canvas.drawRect(0f, top, left, top + side, paint)
        canvas.drawRect(left + side, top, width.toFloat(), top + side, paint)
        canvas.drawRect(0f, top + side, width.toFloat(), height.toFloat(), paint)
    }
}
