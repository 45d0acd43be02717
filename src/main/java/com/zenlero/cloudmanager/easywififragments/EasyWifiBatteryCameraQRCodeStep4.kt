/*
 * A wizard step that shows a QR code encoding the network setup for a battery camera to scan.
 * onViewCreated asks TuyaManager for a QR link built from the activity's token, SSID and password.
 * The listener renders that link into a bitmap via createQRCode, or shows a configuration error if
 * the call finishes unsuccessfully. onStart raises the window brightness to full for scanning, and
 * onStop puts back the value saved in savedBrightness.
 */
package com.zenlero.cloudmanager.easywififragments

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager
import java.util.Hashtable

class EasyWifiBatteryCameraQRCodeStep4 : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiBatteryCameraQRCodeStep4::class.qualifiedName
    /**
     * Holds the window brightness in effect before onStart raised it, so onStop can put it back.
     * onStart must run before onStop for this to be meaningful.
     */
    var savedBrightness: Float = 0f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.easywifi_battery_camera_qrcode_step4, container, false)
    }

    override fun onStart() {
        super.onStart()
        val activity = getActivity() as EasyWifiAddDeviceActivity
        val lp = activity.window.attributes
        savedBrightness = lp.screenBrightness
        // 1.0f is the maximum window brightness, which makes the code easier for the camera to
        // read.
        lp.screenBrightness = 1.0f
        activity.window.attributes = lp
    }

    override fun onStop() {
        super.onStop()
        val activity = getActivity() as EasyWifiAddDeviceActivity
        val lp = activity.window.attributes
        lp.screenBrightness = savedBrightness
        activity.window.attributes = lp
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = getActivity() as EasyWifiAddDeviceActivity
        val tuyaManager = TuyaManager(activity)
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun onQRCodeReady(qrCodeUrl: String) {
                // Renders the link at 2048 by 2048 and places it in the layout's qrcode image
                // view.
                val qrcode = createQRCode(qrCodeUrl, 2048)
                view.findViewById<ImageView>(R.id.qrcode).setImageBitmap(qrcode)
            }

            override fun finished(success: Boolean) {
                activity.runOnUiThread {
                    // Only a failure is handled here; success needs no action in this step.
                    if (!success) {
                        failConfigure()
                    }
                }
            }
        }
        // This request leads to onQRCodeReady or to finished on the listener set just above.
        tuyaManager.getQRCodeLink(
            activity.tuyaActivatorToken,
            activity.currentSSID,
            activity.currentSSIDPassword
        )
    }

    private fun failConfigure() {
        if (getActivity() != null) {
            val activity = getActivity() as EasyWifiAddDeviceActivity
            activity.setError(R.string.wizards_common_configuration_failed)
        }
    }

    /**
     * Encodes `url` as a QR code and converts the bit matrix into a bitmap. Set modules become
     * opaque black, and unset ones keep the array's default 0, which is fully transparent in
     * ARGB_8888, so the view's background shows through. The margin hint of 0 drops the quiet zone
     * around the code.
     */
    fun createQRCode(url: String, widthAndHeight: Int): Bitmap {
        val hints: MutableMap<EncodeHintType, Any> = Hashtable<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "utf-8"
        hints[EncodeHintType.MARGIN] = 0
        val matrix = MultiFormatWriter().encode(
            url, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight,
            hints
        )
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (matrix[x, y]) {
                    // Row-major index: with width 2048, the module at x=3, y=1 is stored at
                    // 1*2048+3 = 2051.
                    pixels[y * width + x] = android.graphics.Color.BLACK
                }
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The stride equals the width because each row of `pixels` is exactly one bitmap row with
        // no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
