/*
 * Shows the QR code that a doorbell scans to join Wi-Fi. TuyaManager is asked for a QR link built
 * from the activity's activator token, SSID and password. When it reports the link, createQRCode
 * turns it into a bitmap placed in the qrcode image. A failed result shows the generic
 * configuration error. While the step is started, the window brightness is forced to full and then
 * restored on stop.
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
import com.google.zxing.common.BitMatrix
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager
import java.util.Hashtable

class EasyWifiDoorbellQRCodeStep4 : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiDoorbellQRCodeStep4::class.qualifiedName
    /**
     * Window brightness captured in onStart and written back in onStop. The two calls must pair
     * up, or the window either keeps full brightness or receives the 0f default.
     */
    var savedBrightness: Float = 0f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.easywifi_doorbell_qrcode_step4, container, false)

    override fun onStart() {
        super.onStart()
        val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
        val attrs = act.window.attributes
        savedBrightness = attrs.screenBrightness
        // 1f is the top of the brightness override range. onStop writes back the earlier value,
        // which may be the no-override sentinel.
        attrs.screenBrightness = 1f
        act.window.attributes = attrs
    }

    override fun onStop() {
        super.onStop()
        val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
        val attrs = act.window.attributes
        attrs.screenBrightness = savedBrightness
        act.window.attributes = attrs
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
        val tuyaManager = TuyaManager(act)
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            // Only a failed finish is handled here; on success this callback does nothing and the
            // screen stays as it is.
            override fun finished(success: Boolean) {
                act.runOnUiThread {
                    if (!success) {
                        failConfigure()
                    }
                }
            }

            override fun onQRCodeReady(qrCodeUrl: String) {
                // 2048 is passed as both width and height, so the writer scales the symbol into a
                // square matrix of that size.
                val qrcode = createQRCode(qrCodeUrl, 2048)
                requireView().findViewById<ImageView>(R.id.qrcode).setImageBitmap(qrcode)
            }
        }
        tuyaManager.getQRCodeLink(act.tuyaActivatorToken, act.currentSSID, act.currentSSIDPassword)
    }


    private fun failConfigure() {
        if (activity != null) {
            val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
            act.setError(R.string.wizards_common_configuration_failed)
        }
    }

    fun createQRCode(url: String , widthAndHeight:Int):Bitmap {
        // UTF-8 keeps non-ASCII characters in the link intact. A zero margin drops the quiet-zone
        // border, so the modules reach the bitmap edge.
        val hm = Hashtable<EncodeHintType, Any>()
        hm[EncodeHintType.CHARACTER_SET] = "utf-8"
        hm[EncodeHintType.MARGIN] = 0

        val matrix: BitMatrix = MultiFormatWriter().encode(
            url,
            BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight, hm
        )
        val width = matrix.getWidth()
        val height = matrix.getHeight()
        // Row-major buffer: module (x, y) lands at y * width + x. For example, x = 3, y = 2 in a
        // 2048-wide matrix is index 4099. Entries for unset modules stay 0, which is fully
        // transparent in ARGB_8888.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = -0x1000000
                }
            }
        }
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The stride equals width because the buffer has no padding between rows.
        result.setPixels(pixels, 0, width, 0, 0, width, height)
        return result
    }
}
