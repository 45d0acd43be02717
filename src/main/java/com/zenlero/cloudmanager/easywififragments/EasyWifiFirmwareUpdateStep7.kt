/*
 * Runs a device firmware update as one wizard step and shows its progress in five status rows.
 * When the user presses next, a background task logs in to the device with the activity's default
 * passwords. It then gets the firmware identity either from a cloud probe by MAC or from the
 * device itself, and fetches, unpacks and uploads a firmware image. After the upload it waits,
 * then polls the device by MAC until it answers or two minutes pass. Device callbacks and
 * background threads move each row through NONE, LOADING, READY or FAIL, and the error and success
 * flags decide what the next press does.
 */
package com.zenlero.cloudmanager.easywififragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.getApplicationName
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.firmware.FirmwareUtils

import java.io.File
import java.util.Calendar

import org.jetbrains.anko.doAsync

class EasyWifiFirmwareUpdateStep7 : EasyWifiAbstractFragment(){

    /**
     * These status strings are compared by equality in setActionProgressStatus; any other string
     * is stored but leaves the row's views unchanged.
     */
    private val NONE_STATUS = "NONE"
    private val LOADING_STATUS = "LOADING"
    private val READY_STATUS = "READY"
    internal val FAIL_STATUS = "FAIL"
    /**
     * 30000 ms is the pause after a successful upload before MAC polling starts; SLEEP_TIME_MSEC,
     * 120000 ms, is the total polling budget that connectWithMac measures.
     */
    private val SLEEP_TIME_MSEC_SMALL = 30000L
    private val SLEEP_TIME_MSEC = 120000L
    private val FIRMWARE_DISCOVER_MAX_TRIES = 5
    /**
     * Caps connection failures other than wrong credentials: with 5, failures one to five retry
     * the login and the sixth ends the step.
     */
    private val LOGIN_DEVICE_MAX_TRIES = 5
    internal val TAG = EasyWifiFirmwareUpdateStep7::class.qualifiedName

    /**
     * Session with the device, created in connectToDevice and used through the upload; it is
     * logged out and cleared in connectWithMac on success, otherwise logged out in onDetach.
     */
    private var devInterface: IDevice? = null
    /**
     * onNext reads error and success together to choose between starting the update, reporting
     * failure and letting the wizard advance.
     */
    private var error = false
    private var success = false

    /**
     * One status row; status keeps the last value passed to setActionProgressStatus.
     */
    data class ProgressStateItem(
        val progressBar: ProgressBar,
        val textView: TextView,
        val imageView: ImageView,
        var status : String = "NONE")

    /**
     * Rows by index: 0 covers login and fetching the firmware, 1 the transfer until onUpload
     * reports 1, 2 the rest until onSuccess, 3 the fixed wait, 4 the MAC polling.
     */
    private val statesList = mutableListOf<ProgressStateItem>()

    /**
     * Only a true value re-enables the next button, so the user can press again and see the
     * failure message; false leaves the button as it is.
     */
    internal fun setError(value: Boolean) {
        error = value
        if (value) activity?.let { (it as EasyWifiAddDeviceActivity).nextEnabled = true  }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.easywifi_firmware_update_step7, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cleared first so a recreated view does not append a second set of rows that point at old
        // views.
        statesList.clear()

        statesList.add(ProgressStateItem(
            view.findViewById(R.id.action_1_progress_bar),
            view.findViewById(R.id.action_1_text),
            view.findViewById(R.id.action_1_image)))
        statesList.add(ProgressStateItem(
            view.findViewById(R.id.action_2_progress_bar),
            view.findViewById(R.id.action_2_text),
            view.findViewById(R.id.action_2_image)))
        statesList.add(ProgressStateItem(
            view.findViewById(R.id.action_3_progress_bar),
            view.findViewById(R.id.action_3_text),
            view.findViewById(R.id.action_3_image)))
        statesList.add(ProgressStateItem(
            view.findViewById(R.id.action_4_progress_bar),
            view.findViewById(R.id.action_4_text),
            view.findViewById(R.id.action_4_image)))
        statesList.add(ProgressStateItem(
            view.findViewById(R.id.action_5_progress_bar),
            view.findViewById(R.id.action_5_text),
            view.findViewById(R.id.action_5_image)))

        // Tints every spinner the same colour: below Lollipop by wrapping, tinting and unwrapping
        // the drawable, otherwise with an SRC_IN colour filter.
        statesList.forEach {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val progressDrawable: Drawable = DrawableCompat.wrap(it.progressBar.indeterminateDrawable)
                DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(activity!!, R.color.general_text_color_1))
                it.progressBar.indeterminateDrawable = DrawableCompat.unwrap(progressDrawable)
            } else {
                it.progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(activity!!, R.color.general_text_color_1),
                    android.graphics.PorterDuff.Mode.SRC_IN)
            }
        }

        // Every row starts greyed out with the waiting icon; the updates are posted to the UI
        // thread.
        for (pos in 0..(statesList.size - 1) step 1) setActionProgressStatus(pos, NONE_STATUS)

        val warningTitle = resources.getString(R.string.devices_firmware_warnings_attention).toUpperCase()
        val warning = resources.getString(R.string.devices_firmware_warnings_do_not_unplug)

        // %X prints the ARGB int as eight hex digits and substring(2) drops the alpha pair, e.g.
        // 0xFFAA3300 gives "FFAA3300" and then "AA3300" for the font tag.
        val color: String = String.format("%X", ContextCompat.getColor(context!!, R.color.warning_title_color)).substring(2)

        val attentionTv = view.findViewById<TextView>(R.id.attention_tv)
        // Only the upper-cased title is coloured; the warning text that follows keeps the default
        // colour.
        attentionTv.text = Html.fromHtml("<font color=\"#" + color + "\">" + warningTitle + "</font> " + warning)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching starts a fresh run: both flags cleared and initialState set so the next
        // onStart hides the firmware block.
        setError(false)
        success = false
        initialState = true
    }

    /**
     * True from attach until the first onStart, so later restarts of the same attachment keep the
     * block and the flags as they are.
     */
    var initialState = true

    /**
     * Deletes the cache folder that getFirmwareInfo downloaded into and logs out any session still
     * held; after a successful run devInterface is already null.
     */
    override fun onDetach() {
        val folder = File(folderPathFW)
        if (folder.exists()) {
            folder.deleteRecursively()
        }
        devInterface?.logout()

        super.onDetach()
    }

    /**
     * On the first start after attach the firmware block stays hidden until onNext; on every start
     * the activity's bottom card is shown.
     */
    override fun onStart() {
        if(initialState)
        {
            setError(false)
            success = false
            this.requireView().findViewById<LinearLayout>(R.id.firmware_block).visibility = View.GONE
            initialState = false
        }
        (this.activity as EasyWifiAddDeviceActivity).showBottomCardView(true)
        super.onStart()
    }

    /**
     * Shows the block and disables next. With neither flag set it starts searchDeviceInLAN on a
     * background thread and returns false so the wizard stays; with error set it shows the failure
     * message and returns false; with success set it re-enables next and returns true.
     */
    override fun onNext(): Boolean {

        this.requireView().findViewById<LinearLayout>(R.id.firmware_block).visibility = View.VISIBLE
        (this.requireActivity() as EasyWifiAddDeviceActivity).nextEnabled = false

        if (!error && !success) {
            (this.activity as EasyWifiAddDeviceActivity).doAsync { searchDeviceInLAN() }
        } else if (error) {
            activity?.runOnUiThread { (this.activity as EasyWifiAddDeviceActivity).setError(R.string.devices_firmware_errors_upgrade_failed) }
            return false
        } else {
            (this.activity as EasyWifiAddDeviceActivity).nextEnabled = true
            return true
        }

        return false
    }

    /**
     * Posts the change to the UI thread, so background threads and device callbacks may call it;
     * if the activity is gone nothing happens and the status is not stored. position must be 0 to
     * 4.
     */
    internal fun setActionProgressStatus(position: Int, status: String) {
        activity?.runOnUiThread(java.lang.Runnable {
            Log.e(TAG, "$position $status")
            statesList[position].status = status
            val it = statesList[position]
            if (status == NONE_STATUS) {
                it.progressBar.visibility = View.GONE
                it.imageView.visibility = View.VISIBLE
                it.imageView.setColorFilter(ContextCompat.getColor(activity!!, R.color.drawable_disable_color))
                it.imageView.setImageResource(R.drawable.firm3wait)
                it.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1_disabled))
            } else if (status == LOADING_STATUS) {
                it.progressBar.visibility = View.VISIBLE
                it.imageView.visibility = View.GONE
                it.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1))
            } else if (status == READY_STATUS) {
                it.progressBar.visibility = View.GONE
                it.imageView.visibility = View.VISIBLE
                it.imageView.setColorFilter(ContextCompat.getColor(activity!!, R.color.drawable_default_color))
                it.imageView.setImageResource(R.drawable.firm1done)
                it.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1))
            } else if (status == FAIL_STATUS) {
                it.progressBar.visibility = View.GONE
                it.imageView.visibility = View.VISIBLE
                it.imageView.setImageResource(R.drawable.error_icon)
                it.imageView.setColorFilter(ContextCompat.getColor(activity!!, R.color.drawable_error_color))
                it.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1))
            }
        })
    }

    private fun searchDeviceInLAN(){
        setActionProgressStatus(0, LOADING_STATUS)
        Log.e(TAG,"Trying to connect with IP")
        connectToDevice()
    }


    /**
     * Resets the activity's password counter and starts with its first default password, or an
     * empty one if there is none. tries is local and captured by the listener, so each call starts
     * counting at zero, and wrong-credential retries are not counted.
     */
    private fun connectToDevice(){
        val act = activity as EasyWifiAddDeviceActivity
        var tries = 0

        act.resetPasswordCounter()
        act.dev.password = act.getNextDefaultPassword() ?: ""
        devInterface = DeviceFUN(act,
            act.dev.addressIP, 34567,
            act.dev.login,
            act.dev.password,
            0, null,
            act.dev.connectionType == ConnectionType.MAC.type,
            false)

        // The listener is removed at each final outcome, so later state changes cannot start
        // another login or a second download.
        devInterface?.setOnStateConnectionListener(object : IDevice.OnStateConnectionListener {
            override fun onStateChanged(connectionState: ConnectionState) {
                if (connectionState != ConnectionState.CONNECTED) {
                    when (connectionState) {
                        ConnectionState.WRONG_CREDENTIAL -> {
                            Log.e(TAG,"Cannot connect to device by IP errorCODE = wrong CREDENTIAL")
                            // Each wrong-credential answer moves to the next default password;
                            // when the list runs out, row 0 fails.
                            val newPassword = act.getNextDefaultPassword()
                            if (newPassword != null) {
                                devInterface?.updatePassword(newPassword)
                                act.dev.password = newPassword
                                devInterface?.login()
                            }
                            else
                                {
                                    setError(true)
                                    setActionProgressStatus(0,FAIL_STATUS)
                                    devInterface?.setOnStateConnectionListener(null)
                                }
                        }
                        else -> {
                            if(++tries > LOGIN_DEVICE_MAX_TRIES)
                            {
                                Log.e(TAG,"Connection failed after $LOGIN_DEVICE_MAX_TRIES tries")
                                setError(true)
                                setActionProgressStatus(0,FAIL_STATUS)
                                devInterface?.setOnStateConnectionListener(null)
                            }
                            else
                            {
                                Log.e(TAG,"Cannot connect to device by IP errorCODE = $connectionState. Trying again ${tries}/${LOGIN_DEVICE_MAX_TRIES}")
                                devInterface?.login()

                            }
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "Connected! Goto downloading firmware")
                    devInterface?.setOnStateConnectionListener(null)
                    // Reached only after a CONNECTED state, so every later step can use the
                    // logged-in session.
                    downloadFirmware()
                }
            }
        })
        devInterface?.login()
    }

    /**
     * Chooses where the firmware identity comes from; both paths end in getFirmwareInfo unless row
     * 0 fails.
     */
    fun downloadFirmware(){

        val act = activity as EasyWifiAddDeviceActivity

        devInterface?.setSettingsListener(object : IDevice.SettingsListener {
            override fun onFailed() {
                act.doAsync {
                    Log.e(TAG,"Cannot get fw version")
                    setError(true)
                    setActionProgressStatus(0,FAIL_STATUS)
                }
            }

            // A version reported by the device carries no UDID from the cloud, so 1 is passed in
            // its place.
            override fun onFirmwareVersion(firmwareVersion: String, firmwarePublishDate: String) {
                getFirmwareInfo(firmwareVersion, firmwarePublishDate, 1)
            }
        })
        // Get fw version
        if(!(act.dev.addressMAC.length > 0) || macStrToLong(act.dev.addressMAC) <= 0)
            devInterface?.requestFirmwareVersion()
        else
            act.doAsync { getProbeDeviceFirmwareInfo() }


    }

    /**
     * Makes a blocking execute() call, so it must run off the main thread; it returns at once if
     * the activity is already gone.
     */
    fun getProbeDeviceFirmwareInfo()
    {
        val act = activity as EasyWifiAddDeviceActivity? ?: return

        // An IOException, an HTTP failure or a non-success error_code each mark row 0 failed and
        // set error; a successful response with a null body does nothing.
        var probeDeviceResponse = try {
            CloudApiManager.getInstance(act)
                .zenleroAPI
                .probeDevice(DeviceHwidRequest(macStrToLong(act.dev.addressMAC)))
                .execute()
        } catch (e: java.io.IOException) {
            act.runOnUiThread{
                setActionProgressStatus(0, FAIL_STATUS)
                setError(true)
                Log.e(TAG,"probeDevice network error")
            }
            return
        }

        if (probeDeviceResponse.isSuccessful) {
            probeDeviceResponse.body()?.let {
                if (CloudError.getByValue(it.error_code) == CloudError.SUCCESS) {
                    // A board reported as "Unknown" falls back to asking the device, whose
                    // callback then supplies the version with UDID 1.
                    if (it.firmware_board == "Unknown")
                        devInterface?.requestFirmwareVersion()
                    else
                        getFirmwareInfo(it.firmware_board, it.firmware_stamp, it.device_udid)
                }
                else
                {
                    act.runOnUiThread{
                        setActionProgressStatus(0, FAIL_STATUS)
                        setError(true)
                        Log.e(TAG,"probeDevice error = " + it.error_code)
                    }
                }
            }
        } else {
            act.runOnUiThread{
                setActionProgressStatus(0, FAIL_STATUS)
                setError(true)
                Log.e(TAG,"probeDevice network error")
            }
        }
    }

    /**
     * Set per run to a timestamped folder under the cache dir; onDetach deletes it.
     */
    var folderPathFW = ""

    /**
     * Runs in stages on a background thread: request info, read the URL from the JSON, download
     * the PBI file, extract the zip, unpack it. Each stage returns an empty string on failure,
     * which fails row 0 and stops the chain; success ends in uploadFirmware on the same thread.
     */
    fun getFirmwareInfo(fwVersion: String, fwDate: String, deviceUDID: Int)
    {
        val act = activity as EasyWifiAddDeviceActivity
        act.doAsync {
            val firmwareUtils = FirmwareUtils(act)
            // Keeps the first space-separated token and removes dashes, so "YYYY-MM-DD hh:mm"
            // becomes "YYYYMMDD".
            val firmwareDate = fwDate.split(" ")[0].replace("-", "")

            folderPathFW = act.cacheDir.absolutePath
            // The millisecond timestamp gives each run its own folder below the application-named
            // directory.
            folderPathFW += "/" + getApplicationName(act) + "/" + Calendar.getInstance().timeInMillis + "/"
            Log.e(TAG,folderPathFW)

            val pbiInfo = firmwareUtils.postRequest(deviceUDID,fwVersion, firmwareDate,
                AppSettings.getInstance(act).firmwareVendorName)
            if(pbiInfo.isEmpty())
            {
                setError(true)
                Log.e(TAG,"Cannot receive pbi url")
                setActionProgressStatus(0,FAIL_STATUS)
                return@doAsync
            }
            val pbiUrl = firmwareUtils.getFirmwarePathFromJson(pbiInfo)

            if (pbiUrl.isEmpty())
            {
                setError(true)
                Log.e(TAG,"Cannot receive pbi url")
                setActionProgressStatus(0,FAIL_STATUS)
                return@doAsync
            }

            val pathPBI = firmwareUtils.downloadFirmware(pbiUrl, folderPathFW);
            if (pathPBI.isEmpty())
            {
                setError(true)
                Log.e(TAG,"Cannot download firmware from url")
                setActionProgressStatus(0,FAIL_STATUS)
                return@doAsync
            }
            val pathZip = firmwareUtils.getZipFromPBI(pathPBI);
            if (pathZip.isEmpty())
            {
                setError(true)
                Log.e(TAG,"Cannot write zip")
                setActionProgressStatus(0,FAIL_STATUS)
                return@doAsync
            }
            val pathFW = firmwareUtils.unpackZip(pathZip);
            if (pathFW.isEmpty())
            {
                setError(true)
                setActionProgressStatus(0,FAIL_STATUS)
                Log.e(TAG,"Cannot unzip the firmware")
                return@doAsync
            }
            uploadFirmware(pathFW)
        }
    }

    /**
     * The listener must be set before updateFirmware so no progress event is missed. onUpload
     * reporting 1 hands over from row 1 to row 2, onStop fails both rows, and onSuccess moves to
     * row 3 and starts waitDevice.
     */
    fun uploadFirmware(fwPath: String)
    {
        setActionProgressStatus(0,READY_STATUS)
        setActionProgressStatus(1,LOADING_STATUS)
        devInterface?.setFirmwareProgressListener(object : IDevice.FirmwareProgressListener {
            override fun onStart() {}
            override fun onDownload(value: Int) {
                Log.e(TAG,"UPLOAD1 $value")
            }

            override fun onUpload(value: Int) {
                Log.e(TAG,"UPLOAD2 $value")
                if (value == 1)
                {
                    setActionProgressStatus(1,READY_STATUS)
                    setActionProgressStatus(2,LOADING_STATUS)
                }
            }
            override fun onStop() {
                setError(true)
                setActionProgressStatus(1,FAIL_STATUS)
                setActionProgressStatus(2,FAIL_STATUS)
            }
            override fun onSuccess() {
                setActionProgressStatus(2,READY_STATUS)
                setActionProgressStatus(3,LOADING_STATUS)
                waitDevice()
            }
        })
        devInterface?.updateFirmware(fwPath)
    }

    /**
     * Sleeps 30 s on a background thread, then marks row 3 ready without checking the device and
     * starts the MAC polling.
     */
    fun waitDevice () {
        doAsync {
            Thread.sleep(SLEEP_TIME_MSEC_SMALL)
            setActionProgressStatus(3, READY_STATUS)
            connectWithMac()
        }
    }

    /**
     * Each pass sleeps 5 s and then tries initConnection; localTime adds the measured time of
     * sleep plus attempt, so with fast attempts there are at most about 24 passes in the 120 s
     * budget.
     */
    private fun connectWithMac(){
        val act = activity as EasyWifiAddDeviceActivity
        act.doAsync {
            setActionProgressStatus(4, LOADING_STATUS)

            var localTime = 0L
            var connectResult = -1

            val macResolver = MacResolver.getInstance(act)

            // Poll the device by MAC until it answers or the timeout runs out
            while (localTime < SLEEP_TIME_MSEC && connectResult != MacResolver.MacResolverError.SUCCESS.type)
            {
                Log.e(TAG,"Trying to connect by mac, time left: " + ((SLEEP_TIME_MSEC - localTime)/1000) + " sec")
                var startTime = System.currentTimeMillis()
                Thread.sleep(5000)

                connectResult = macResolver.initConnection(act.dev.addressMAC)
                localTime += System.currentTimeMillis() - startTime
                Log.e(TAG,"Recieve MAC error = " + connectResult)
            }

            // On success the MAC connection is closed, success is set and the UI thread finishes
            // row 4, ends the session and advances the wizard; otherwise error is set and row 4
            // fails.
            if (connectResult == MacResolver.MacResolverError.SUCCESS.type)
            {
                success = true
                macResolver.closeConnection(act.dev.addressMAC);
                act.runOnUiThread {
                    setActionProgressStatus(4,READY_STATUS)
                    // Logged out here, before the next step logs in to the camera: the logout in
                    // onDetach comes after that login and would end its session (same serial).
                    devInterface?.logout()
                    devInterface = null
                    act.next()
                }
            }
            else
            {
                success = false
                setError(true)
                setActionProgressStatus(4,FAIL_STATUS)
            }

        }
    }
}
