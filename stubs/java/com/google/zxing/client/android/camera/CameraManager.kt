// Stand-in for com.google.zxing.client.android.camera.CameraManager (zxing's Android capture app): the back camera's preview frames.
package com.google.zxing.client.android.camera

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.view.SurfaceHolder
import java.io.IOException

/** Opens the camera on a surface and hands single preview frames (NV21 bytes) to a decoder. */
@Suppress("DEPRECATION")
class CameraManager(private val context: Context) {
    private var camera: Camera? = null
    private var previewing = false

    val isOpen: Boolean get() = camera != null

    @Synchronized
    @Throws(IOException::class)
    fun openDriver(holder: SurfaceHolder) {
        val theCamera = camera ?: Camera.open() ?: throw IOException("Camera.open() failed to return object from driver")
        camera = theCamera
        theCamera.setPreviewDisplay(holder)
    }

    @Synchronized
    fun closeDriver() {
        camera?.release()
        camera = null
    }

    @Synchronized
    fun startPreview() {
        val theCamera = camera ?: return
        if (!previewing) {
            theCamera.startPreview()
            previewing = true
        }
    }

    @Synchronized
    fun stopPreview() {
        camera?.takeIf { previewing }?.stopPreview()
        previewing = false
    }

    /** The next preview frame goes to [handler] as message [what]: arg1/arg2 the width/height, obj the bytes. */
    @Synchronized
    fun requestPreviewFrame(handler: Handler, what: Int) {
        val theCamera = camera ?: return
        if (!previewing) return
        theCamera.setOneShotPreviewCallback { data, cam ->
            val size = cam.parameters.previewSize
            handler.obtainMessage(what, size.width, size.height, data).sendToTarget()
        }
    }
}
