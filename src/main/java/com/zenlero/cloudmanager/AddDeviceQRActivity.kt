/*
 * Scans a QR code and returns a login, password and MAC to the caller. startCamera() builds a
 * fresh CameraManager in onCreate and in every onResume. The driver opens at once if the preview
 * surface already exists, or otherwise from surfaceCreated(), and onStop closes it. A screen wake
 * lock is held from onCreate until onDestroy. Decoded text reaches handleDecode(), which either
 * finishes with result code 2 or asks the handler to keep decoding.
 */
package com.zenlero.cloudmanager

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.util.Log
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.widget.Toolbar
import com.google.zxing.client.android.CaptureActivityHandler
import com.google.zxing.client.android.QRActivity
import com.google.zxing.client.android.ViewfinderView
import com.google.zxing.client.android.camera.CameraManager
import com.zenlero.cloudmanager.utils.MacChecker
import java.io.IOException

/**
 * QR code with login, password and MAC
 * Example login: Test, password: 1111 mac 00:11:22:33:44:55
 * Test;1111;00:11:22:33:44:55
 */

class AddDeviceQRActivity : SwipeRightActivity(), SurfaceHolder.Callback, QRActivity {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The null check keeps one lock per activity instance, and onDestroy releases it.
        if (wakeLock == null) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, javaClass.name
            )
            wakeLock!!.acquire()
        }
        setContentView(R.layout.activity_add_device_qr)
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        startCamera()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    //region Camera
    private var cameraManager: CameraManager? = null
    private var viewfinderView: ViewfinderView? = null
    private var hasSurface: Boolean = false
    private var handler: CaptureActivityHandler? = null
    private var previousResult: String? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onResume() {
        super.onResume()
        startCamera()
    }

    override fun onStop() {
        super.onStop()
        cameraManager!!.stopPreview()
        cameraManager!!.closeDriver()
    }

    override fun onDestroy() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    private fun startCamera() {
        // Tearing down the old handler and driver first means a repeated call, such as onResume
        // right after onCreate, leaves no earlier camera open.
        handler?.quitSynchronously()
        cameraManager?.closeDriver()
        cameraManager = CameraManager(application)
        viewfinderView = findViewById(R.id.viewfinder_view)
        viewfinderView!!.setCameraManager(cameraManager)
        handler = null
        val surfaceHolder = findViewById<SurfaceView>(R.id.preview_view).holder
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder)
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this)
        }
    }

    private fun initCamera(surfaceHolder: SurfaceHolder?) {
        if (surfaceHolder == null) {
            throw IllegalStateException("No SurfaceHolder provided")
        }

        // Guards against a second open when surfaceCreated fires after startCamera already opened
        // the camera.
        if (cameraManager!!.isOpen) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?")
            return
        }
        try {
            cameraManager!!.openDriver(surfaceHolder)
            if (handler == null) {
                // If openDriver throws, the handler stays null and only a warning is logged.
                handler = CaptureActivityHandler(this, null, cameraManager!!)
            }
        } catch (ioe: IOException) {
            Log.w(TAG, ioe)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unexpected error initializing camera", e)
        }

    }

    //endregion

    //region HandleDecode
    override fun handleDecode(rawResult: String, barcode: Bitmap, scaleFactor: Float) {
        // Any text containing WIRELESS, in any letter case, closes the scanner without setting a
        // result.
        if (rawResult.toUpperCase().contains("WIRELESS")) {
            finish()
            return
        }
        // This is the fallback for codes with other than 3 or 6 fields; 3- and 6-field codes
        // overwrite it with their last field.
        var mac = MacChecker.getMac(rawResult)
        var login = ""
        var pass = ""
        // Trims spaces and control characters, so a trailing newline never ends up in the MAC.
        val rawResultTrimmed = rawResult.trim { it <= ' ' }
        // Trailing empty fields are dropped, so "Test;1111;00:11:22:33:44:55;" still gives 3
        // groups.
        var groups = rawResultTrimmed.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (groups.size == 3) {
            // Zenlero Cameras format, 3 fields
            login = groups[0]
            pass = groups[1]
            mac = groups[2]
        } else if (groups.size == 6) {
            // Zenlero DVR format
            var type = DEFAULT_TYPE
            var maxAnalogChannels: Int
            // type is set only after both numbers parse. For example, "2;x;abc;..." keeps
            // DEFAULT_TYPE and gets DEFAULT_MIN_CHANNELS.
            try {
                val parsedType = groups[0].toInt()
                maxAnalogChannels = groups[2].toInt()
                type = parsedType
            } catch (e: NumberFormatException) {
                maxAnalogChannels = DEFAULT_MIN_CHANNELS
            }

            login = groups[3]
            pass = groups[4]
            mac = groups[5]
            if (type == IP_CAMERA_TYPE) {
                maxAnalogChannels = DEFAULT_MIN_CHANNELS
            }
            if (type == DVR_TYPE) {
            }
        }
        // For 3- and 6-field codes mac is always non-null here, whatever its text. Only other
        // layouts depend on MacChecker finding a MAC.
        if (mac == null) {
            restartDecoding()
            (if (rawResult == previousResult) {
                // Hack duplicate in a row results
            } else {
                previousResult = rawResult
            })
        } else {
            // login and password stay empty strings unless the code had 3 or 6 fields.
            val intent = Intent()
            intent.putExtra("mac_intent_name", mac)
            intent.putExtra("login_intent_name", login)
            intent.putExtra("password_intent_name", pass)
            setResult(2, intent)
            finish()
        }
    }

    private fun restartDecoding() {
        // Posts decode_failed to the capture handler so it goes back to decoding.
        val message = Message.obtain(handler, R.id.decode_failed)
        if (message != null) {
            message.sendToTarget()
        }
    }
    //endregion

    override fun onSwipedRight() {
        finish()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Only the first surfaceCreated initialises the camera; while the surface lives,
        // startCamera opens it directly.
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Cleared so the next startCamera waits for a new surfaceCreated instead of using a
        // destroyed surface.
        hasSurface = false
    }

    override fun drawViewfinder() {
        viewfinderView!!.drawViewfinder()
    }

    override fun getViewfinderView(): ViewfinderView? {
        return viewfinderView
    }

    override fun getHandler(): Handler? {
        return handler
    }

    override fun getCameraManager(): CameraManager? {
        return cameraManager
    }

    /**
     * These type codes are compared with the first field of a 6-field code. DEFAULT_MIN_CHANNELS
     * replaces the channel count when parsing fails or the type is an IP camera.
     */
    companion object {
        private const val TAG = "AddDeviceQRActivity"
        private const val DEFAULT_MODEL = 0
        private const val DEFAULT_TYPE = 0
        private const val IP_CAMERA_TYPE = 1
        private const val DVR_TYPE = 2
        private const val DEFAULT_MIN_CHANNELS = 1
    }
}
