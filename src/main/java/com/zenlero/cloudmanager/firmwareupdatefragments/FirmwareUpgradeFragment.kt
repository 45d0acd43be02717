/*
 * Runs a five-row firmware upgrade wizard page: it gets the device's firmware version, downloads
 * and unpacks matching firmware, uploads it to the device, waits for a reboot, then reconnects.
 * Control flows from next() through searchDeviceInLAN, downloadFirmware and either the cloud probe
 * or the device's own version reply, then getFirmwareInfo, uploadFirmware, waitDevice, and finally
 * connectWithMac or connectWithIP. Each stage runs on background threads and reports through
 * setActionProgressStatus, which updates rows of statesList on the UI thread. The error and
 * success flags decide what a later next() call does. Downloaded files sit under folderPathFW
 * until onDetach deletes them.
 */
package com.zenlero.cloudmanager.firmwareupdatefragments

import android.content.Context
import android.graphics.PorterDuff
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
import com.zenlero.cloudmanager.DeviceFirmwareUpgradeActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.MacResolver.MacResolverError
import com.zenlero.cloudmanager.utils.getApplicationName
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.firmware.FirmwareUtils

import java.io.File
import java.io.IOException
import java.util.Calendar

import org.jetbrains.anko.doAsync

/**
 * Must be hosted by DeviceFirmwareUpgradeActivity, because most methods cast activity to it
 * without a null check and use its devInterface and currentDev.
 */
class FirmwareUpgradeFragment : FirmwareAbstractFragment() {
    private var error = false
    /**
     * String resource that next() passes to the activity when it is called after a failure.
     */
    private var lastError = R.string.devices_firmware_errors_upgrade_failed

    /**
     * Setting true re-enables the activity's next button on the UI thread, so the user can step on
     * and see the error. Setting false never disables the button. If the fragment is detached,
     * activity is null and only the flag changes.
     */
    internal fun setError(value: Boolean) {
        this.error = value
        if (this.error) {
            val act = activity as DeviceFirmwareUpgradeActivity?
            act?.runOnUiThread { act.nextEnabled = true }
        }
    }

    /**
     * Becomes true only when one of the reconnect stages succeeds; next() then reports success
     * instead of restarting.
     */
    internal var success = false
    internal val TAG = FirmwareUpgradeFragment::class.qualifiedName
    /**
     * These strings are compared with == in setActionProgressStatus; any other value is stored on
     * the row but changes nothing on screen.
     */
    private val NONE_STATUS = "NONE"
    private val LOADING_STATUS = "LOADING"
    internal val READY_STATUS = "READY"
    internal val FAIL_STATUS = "FAIL"
    /**
     * Fixed pause in waitDevice before any reconnect attempt.
     */
    private val SLEEP_TIME_MSEC_SMALL: Long = 30000
    /**
     * Time budget for the reconnect stages. With the 5000 ms pause per attempt, connectWithMac
     * makes at most 120000 / 5000 = 24 attempts, and fewer when initConnection itself takes time.
     */
    internal val SLEEP_TIME_MSEC: Long = 120000 // 2 мин

    private val FIRMWARE_DISCOVER_MAX_TRIES = 5
    private val LOGIN_DEVICE_MAX_TRIES = 5

    /**
     * One visible row of the progress list; the default status matches NONE_STATUS.
     */
    data class ProgressStateItem(val progressBar: ProgressBar,
                                 val textView: TextView,
                                 val imageView: ImageView,
                                 var status: String = "NONE")

    /**
     * Rows are indexed 0 to 4 in layout order, and every stage addresses them by these fixed
     * indices.
     */
    private val statesList = mutableListOf<ProgressStateItem>()

    /**
     * Lets onStart reset the page only once per attach, so coming back from the background keeps
     * the progress shown.
     */
    private var initialState = true
    /**
     * Stays empty until getFirmwareInfo runs; File("") does not exist, so onDetach then deletes
     * nothing.
     */
    internal var folderPathFW = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.firmwrare_upgrade_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without clearing, a recreated view would append five more rows, and indices 0 to 4 would
        // still point at the old, detached views.
        statesList.clear()

        statesList += ProgressStateItem(requireView().findViewById(R.id.action_1_progress_bar),
                                        requireView().findViewById(R.id.action_1_text),
                                        requireView().findViewById(R.id.action_1_image))
        statesList += ProgressStateItem(requireView().findViewById(R.id.action_2_progress_bar),
                                        requireView().findViewById(R.id.action_2_text),
                                        requireView().findViewById(R.id.action_2_image))
        statesList += ProgressStateItem(requireView().findViewById(R.id.action_3_progress_bar),
                                        requireView().findViewById(R.id.action_3_text),
                                        requireView().findViewById(R.id.action_3_image))
        statesList += ProgressStateItem(requireView().findViewById(R.id.action_4_progress_bar),
                                        requireView().findViewById(R.id.action_4_text),
                                        requireView().findViewById(R.id.action_4_image))
        statesList += ProgressStateItem(requireView().findViewById(R.id.action_5_progress_bar),
                                        requireView().findViewById(R.id.action_5_text),
                                        requireView().findViewById(R.id.action_5_image))

        // Tints every row's spinner. Before Lollipop the drawable is wrapped with DrawableCompat
        // to apply the tint; later versions use a SRC_IN color filter.
        for (state in statesList) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                var wrappedDrawable = DrawableCompat.wrap(state.progressBar.indeterminateDrawable)
                DrawableCompat.setTint(wrappedDrawable,
                                       ContextCompat.getColor(requireActivity(), R.color.general_text_color_1))
                state.progressBar.indeterminateDrawable = DrawableCompat.unwrap(wrappedDrawable)
            } else {
                state.progressBar.indeterminateDrawable
                        .setColorFilter(ContextCompat.getColor(requireActivity(), R.color.general_text_color_1),
                                        PorterDuff.Mode.SRC_IN)
            }
        }

        // Every row starts grey with the waiting icon until the pipeline begins.
        for (position in statesList.indices) {
            setActionProgressStatus(position, NONE_STATUS)
        }

        val attention = getString(R.string.devices_firmware_warnings_attention).toUpperCase()
        val warn = getString(R.string.devices_firmware_warnings_do_not_unplug)
        // Formats the ARGB color as hex and drops the two alpha digits for the HTML font tag, e.g.
        // 0xFFFF8800 gives "FFFF8800", then "FF8800".
        val color = String.format("%X",
                                  ContextCompat.getColor(requireContext(), R.color.warning_title_color)).substring(2)

        // Only the attention word takes the warning color; the rest of the sentence keeps the
        // default text color.
        requireView().findViewById<TextView>(R.id.attention_tv).text = Html.fromHtml("<font color=\"#$color\">$attention</font> $warn")
    }

    /**
     * A reattached fragment starts over, with no leftover error or success and a fresh first-start
     * reset.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setError(false)
        this.success = false
        initialState = true
    }

    /**
     * Removes this run's download folder and logs out of the device session used for the upgrade.
     */
    override fun onDetach() {
        val fw = File(folderPathFW)
        if (fw.exists()) fw.deleteRecursively()

        val act = activity as DeviceFirmwareUpgradeActivity
        act.devInterface?.logout()
        super.onDetach()
    }

    /**
     * Hides the progress block until the user presses next for the first time.
     */
    override fun onStart() {
        if (initialState) {
            setError(false)
            this.success = false
            requireView().findViewById<LinearLayout>(R.id.firmware_block).visibility = View.GONE
            initialState = false
        }

        super.onStart()
    }

    /**
     * Three cases: after a failure it shows lastError, after success it re-enables next and
     * reports success, and otherwise it starts the pipeline on a background thread. The button
     * stays disabled while the pipeline runs until setError(true) or a success path enables it
     * again.
     */
    override fun next() {
        requireView().findViewById<LinearLayout>(R.id.firmware_block).visibility = View.VISIBLE
        val act = activity as DeviceFirmwareUpgradeActivity

        act.nextEnabled = false
        if (error) {
            act.setError(lastError)
        } else if (success) {
            act.nextEnabled = true
            act.setSuccess()
        } else {
            act.doAsync { searchDeviceInLAN() }
        }
    }

    /**
     * Safe to call from any thread, since all work is posted to the UI thread. If the fragment is
     * detached, the update is dropped and the status is not even recorded. The position must be 0
     * to 4, or the posted block throws.
     */
    internal fun setActionProgressStatus(position: Int, status: String) {
        activity?.runOnUiThread {
            Log.e(TAG, "$position $status");
            this.statesList[position].status = status

            val t = this.statesList[position]

            if (status == NONE_STATUS) {
                t.progressBar.visibility = View.GONE
                t.imageView.visibility = View.VISIBLE
                t.imageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.drawable_disable_color))
                t.imageView.setImageResource(R.drawable.firm3wait)
                t.textView.setTextColor(ContextCompat.getColor(requireActivity(),
                                                               R.color.general_text_color_1_disabled))
            } else if (status == LOADING_STATUS) {
                t.progressBar.visibility = View.VISIBLE
                t.imageView.visibility = View.GONE
                t.textView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.general_text_color_1))
            } else if (status == READY_STATUS) {
                t.progressBar.visibility = View.GONE
                t.imageView.visibility = View.VISIBLE
                t.imageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.drawable_default_color))
                t.imageView.setImageResource(R.drawable.firm1done)
                t.textView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.general_text_color_1))
            } else if (status == FAIL_STATUS) {
                t.progressBar.visibility = View.GONE
                t.imageView.visibility = View.VISIBLE
                t.imageView.setImageResource(R.drawable.error_icon)
                t.imageView.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.drawable_error_color))
                t.textView.setTextColor(ContextCompat.getColor(requireActivity(), R.color.general_text_color_1))
            }
        }
    }

    /**
     * Only marks row 0 as loading and hands over to downloadFirmware.
     */
    private fun searchDeviceInLAN() {
        setActionProgressStatus(0, LOADING_STATUS)
        Log.e(TAG, "Trying to connect with IP")

        downloadFirmware()
    }

    /**
     * The settings listener is registered first, so a version reply from requestFirmwareVersion
     * reaches getFirmwareInfo on either path. A device-reported version is passed with UDID 1. If
     * the MAC string is non-empty and parses to a positive number, the cloud probe runs on a
     * background thread; otherwise the device is asked directly.
     */
    fun downloadFirmware() {
        val act = activity as DeviceFirmwareUpgradeActivity
        act.devInterface?.let {
            it.setSettingsListener(object : IDevice.SettingsListener {
                override fun onFailed() {
                    act.runOnUiThread {
                        Log.e(TAG, "Cannot get fw version")
                        this@FirmwareUpgradeFragment.setError(true)
                        setActionProgressStatus(0, FAIL_STATUS)
                    }
                }

                override fun onFirmwareVersion(fwVersion: String, fwDate: String) {
                    getFirmwareInfo(fwVersion, fwDate, 1)
                }
            })
        }

        if (act.currentDev.addressMAC.isNotEmpty() && macStrToLong(act.currentDev.addressMAC) > 0) {
            doAsync { getProbeDeviceFirmwareInfo() }
        } else {
            act.devInterface?.requestFirmwareVersion()
        }
    }

    /**
     * Makes a blocking cloud call, so it must run off the UI thread. It returns at once if the
     * fragment is detached. A network exception, an HTTP failure or a non-SUCCESS error code each
     * fail row 0. A successful response with no body leaves row 0 as it is.
     */
    fun getProbeDeviceFirmwareInfo() {
        val act = this.activity as? DeviceFirmwareUpgradeActivity ?: return
        val manager = CloudApiManager.getInstance(act)
        val probeDeviceRes = try {
            manager.zenleroAPI.probeDevice(DeviceHwidRequest(macStrToLong(act.currentDev.addressMAC))).execute()
        } catch (e: IOException) {
            act.runOnUiThread {
                setActionProgressStatus(0, FAIL_STATUS)
                setError(true)
                Log.e(TAG, "probeDevice network error")
            }
            return
        }
        if (probeDeviceRes.isSuccessful) {
            probeDeviceRes.body()?.let { res ->
                val cloudError = CloudError.getByValue(res.error_code)

                if (cloudError == CloudError.SUCCESS) {
                    // A board of "Unknown" falls back to asking the device, whose reply is handled
                    // by the listener set in downloadFirmware; otherwise the cloud's board, stamp
                    // and UDID are used.
                    if (res.firmware_board == "Unknown") act.devInterface?.requestFirmwareVersion()
                    else getFirmwareInfo(res.firmware_board, res.firmware_stamp, res.device_udid)
                } else {
                    act.runOnUiThread {
                        setActionProgressStatus(0, FAIL_STATUS)
                        setError(true)
                        Log.e(TAG, "probeDevice error = ${res.error_code}")
                    }
                }
            }
        } else {
            act.runOnUiThread {
                setActionProgressStatus(0, FAIL_STATUS)
                setError(true)
                Log.e(TAG, "probeDevice network error")
            }
        }
    }

    /**
     * The firmware id is the first space-separated part of fwDate with dashes removed, e.g.
     * "YYYY-MM-DD hh:mm" becomes "YYYYMMDD". Each run downloads into its own folder, cacheDir/<app
     * name>/<current millis>/, so separate runs never share files.
     */
    fun getFirmwareInfo(fwVersion: String, fwDate: String, deviceUDID: Int) {
        val act = this.activity as DeviceFirmwareUpgradeActivity
        doAsync {
            val firmwareUtils = FirmwareUtils(act)
            val firmwareId = fwDate.split(" ")[0].replace("-", "")
            folderPathFW = act.cacheDir.absolutePath
            folderPathFW += "/${getApplicationName(act)}/${Calendar.getInstance().timeInMillis}/"
            Log.e(TAG, "$folderPathFW ")

            // Each step below takes the previous step's string result, and an empty string means
            // that step failed. Any failure marks row 0 as failed, sets the error flag and stops,
            // so later steps never see an empty path.
            val pbiUrl = firmwareUtils.postRequest(deviceUDID, fwVersion, firmwareId, AppSettings.getInstance(act).firmwareVendorName)
            if (pbiUrl.isEmpty()) {
                setError(true)
                Log.e(TAG, "Cannot receive pbi url")
                setActionProgressStatus(0, FAIL_STATUS)
                return@doAsync
            }

            val path = firmwareUtils.getFirmwarePathFromJson(pbiUrl)
            if (path.isEmpty()) {
                setError(true)
                Log.e(TAG, "Cannot receive pbi url")
                setActionProgressStatus(0, FAIL_STATUS)
                return@doAsync
            }

            val pbiPath = firmwareUtils.downloadFirmware(path, folderPathFW)

            if (pbiPath.isEmpty()) {
                setError(true)
                Log.e(TAG, "Cannot download firmware from url")
                setActionProgressStatus(0, FAIL_STATUS)
                return@doAsync
            }

            val zipPath = firmwareUtils.getZipFromPBI(pbiPath)

            if (zipPath.isEmpty()) {
                setError(true)
                Log.e(TAG, "Cannot write zip")
                setActionProgressStatus(0, FAIL_STATUS)
                return@doAsync
            }

            val newPath = firmwareUtils.unpackZip(zipPath)

            if (newPath.isEmpty()) {
                setError(true)
                setActionProgressStatus(0, FAIL_STATUS)
                Log.e(TAG, "Cannot unzip the firmware")
                return@doAsync
            }

            // Only reached when every step produced a non-empty path to the unpacked firmware.
            uploadFirmware(newPath)
        }
    }

    /**
     * Marks row 0 done and row 1 loading. The progress listener is registered before
     * updateFirmware, so no early callback is missed.
     */
    fun uploadFirmware(fwPath: String) {
        val act = activity as DeviceFirmwareUpgradeActivity
        setActionProgressStatus(0, READY_STATUS)
        setActionProgressStatus(1, LOADING_STATUS)
        act.devInterface?.setFirmwareProgressListener(object : IDevice.FirmwareProgressListener {
            override fun onStart() {
            }

            override fun onDownload(percents: Int) {
                Log.e(TAG, "UPLOAD1 $percents")
            }

            override fun onUpload(percents: Int) {
                Log.e(TAG, "UPLOAD2 $percents")

                // Moves to row 2 only when the callback reports exactly 1, not on any other
                // percentage.
                if (percents == 1) {
                    setActionProgressStatus(1, READY_STATUS)
                    setActionProgressStatus(2, LOADING_STATUS)
                }
            }

            // A stopped upload fails both upload rows and, through setError, enables the next
            // button.
            override fun onStop() {
                setActionProgressStatus(1, FAIL_STATUS)
                setActionProgressStatus(2, FAIL_STATUS)
                setError(true)
            }

            // Marks rows 1 and 2 done and row 3 loading, then starts the reboot wait.
            override fun onSuccess() {
                setActionProgressStatus(1, READY_STATUS)
                setActionProgressStatus(2, READY_STATUS)
                setActionProgressStatus(3, LOADING_STATUS)
                waitDevice()
            }
        })
        act.devInterface?.updateFirmware(fwPath)
    }

    /**
     * Sleeps on a background thread, then marks row 3 done regardless of the device state. It
     * chooses reconnection by MAC when the stored connection type equals ConnectionType.MAC.type,
     * and by IP otherwise.
     */
    fun waitDevice() {
        doAsync {
            Thread.sleep(SLEEP_TIME_MSEC_SMALL)
            setActionProgressStatus(3, READY_STATUS)

            if ((activity as DeviceFirmwareUpgradeActivity).currentDev.connectionType == ConnectionType.MAC.type) {
                connectWithMac()
            } else {
                connectWithIP()
            }
        }
    }

    /**
     * Closes any open connection first, then retries initConnection every 5 s until it succeeds or
     * the elapsed time reaches SLEEP_TIME_MSEC. Elapsed time counts both the pause and the call,
     * e.g. a 1 s initConnection makes each try cost 6 s. The budget is checked only before each
     * try, so the last one can end past the limit.
     */
    private fun connectWithMac() {
        val act = activity as DeviceFirmwareUpgradeActivity
        doAsync {
            setActionProgressStatus(4, LOADING_STATUS)
            val macResolver = MacResolver.getInstance(act)
            var errCode = -1
            macResolver.closeConnection(act.currentDev.addressMAC)
            var timeWasted: Long = 0

            while (timeWasted < SLEEP_TIME_MSEC && errCode != MacResolverError.SUCCESS.type) {
                Log.e(TAG,
                      "Trying to connect by mac, time left: " + (SLEEP_TIME_MSEC - timeWasted) / 1000 + " sec")
                val startTime = System.currentTimeMillis()
                Thread.sleep(5000)
                errCode = macResolver.initConnection(act.currentDev.addressMAC)
                val endTime = System.currentTimeMillis()
                timeWasted += endTime - startTime
                Log.e(TAG, "Recieve MAC error = $errCode")
            }

            // On success the probe connection is closed again, and row 4 and the activity's
            // success report are posted together on the UI thread.
            if (errCode == MacResolverError.SUCCESS.type) {
                success = true
                setError(false)
                macResolver.closeConnection(act.currentDev.addressMAC)
                act.runOnUiThread {
                    setActionProgressStatus(4, READY_STATUS)
                    act.setSuccess()
                }
            } else {
                success = false
                setError(true)
                setActionProgressStatus(4, FAIL_STATUS)
            }
        }
    }

    /**
     * Logs out first so the old session is dropped, registers the state listener, then logs in.
     * Every later retry is driven from the listener.
     */
    private fun connectWithIP() {
        val act = activity as DeviceFirmwareUpgradeActivity
        doAsync {
            setActionProgressStatus(4, LOADING_STATUS)
            val startTime = Calendar.getInstance().timeInMillis
            act.devInterface?.logout()

            act.devInterface?.setOnStateConnectionListener(object : IDevice.OnStateConnectionListener {
                override fun onStateChanged(state: ConnectionState) {
                    when (state) {
                        ConnectionState.NO_CONNECTION -> {
                            // NO_CONNECTION within SLEEP_TIME_MSEC of this stage's start waits 5 s
                            // on the callback's thread and logs in again. After that it fails row
                            // 4.
                            if (Calendar.getInstance().timeInMillis - startTime < SLEEP_TIME_MSEC) {
                                Thread.sleep(5000)
                                act.devInterface?.login()
                            } else {
                                this@FirmwareUpgradeFragment.success = false
                                this@FirmwareUpgradeFragment.setError(true)
                                setActionProgressStatus(4, FAIL_STATUS)
                            }
                        }
                        ConnectionState.CONNECTED -> {
                            success = true
                            setError(false)
                            setActionProgressStatus(4, READY_STATUS)
                            act.setSuccess()
                        }
                        // Wrong credentials fail at once without retrying; states not listed here
                        // are ignored.
                        ConnectionState.WRONG_CREDENTIAL -> {
                            this@FirmwareUpgradeFragment.success = false
                            this@FirmwareUpgradeFragment.setError(true)
                            setActionProgressStatus(4, FAIL_STATUS)
                        }
                        else -> {
                        }
                    }
                }
            })

            act.devInterface?.login()
        }
    }
}
