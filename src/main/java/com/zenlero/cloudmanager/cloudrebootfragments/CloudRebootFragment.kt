/*
 * Reboots a device through the cloud API, then tracks it coming back online, showing two progress
 * rows: the reboot request and the reconnection. The host DeviceCloudRebootActivity calls next().
 * The first call starts reboot() on a background thread, and later calls report the stored error
 * or success. reboot() hands off to waitDevice(), which sleeps through the reboot and then picks
 * either the device-interface login path (connectVirtual) or the MAC resolver polling path
 * (connectWithMac). Background threads write the shared flags success and error, the countdown
 * handle lastTimer and the statesList rows. onViewCreated must fill statesList before any status
 * update indexes rows 0 or 1.
 */
package com.zenlero.cloudmanager.cloudrebootfragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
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
import com.zenlero.cloudmanager.DeviceCloudRebootActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.macStrToLong
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.Calendar
import java.util.concurrent.Future

class CloudRebootFragment:CloudRebootAbstractFragment() {

    private val TAG = CloudRebootFragment::class.qualifiedName

    /**
     * One progress row. status holds the last string applied by setActionProgressStatus, and its
     * default "NONE" equals NONE_STATUS.
     */
    data class ProgressStateItem(val progressBar: ProgressBar, val textView: TextView, val imageView: ImageView, var status: String = "NONE")

    private val NONE_STATUS = "NONE"
    private val LOADING_STATUS = "LOADING"
    internal val READY_STATUS = "READY"
    internal val FAIL_STATUS = "FAIL"
    /**
     * 60000 ms is a 60 s pause for the reboot. runTimer gets it as 60 seconds.
     */
    private val REBOOT_SLEEP_MSEC:Long = 60000
    /**
     * 120000 ms bounds both reconnection paths, and runTimer gets it as 120 seconds.
     */
    internal val WAIT_TIMEOUT_MSEC:Long = 60000 * 2

    /**
     * Index 0 is the reboot request row and index 1 is the reconnection row. The status calls use
     * these fixed indices.
     */
    private val statesList = mutableListOf<ProgressStateItem>()

    private var folderPathFW = ""

    /**
     * Set true in onAttach and cleared in onStart, so the flag reset and the hiding of
     * reboot_block happen once per attach, not on every restart.
     */
    private var initialState = true

    /**
     * success and error together pick the branch taken by next(). They are written from background
     * threads.
     */
    internal var success = false
    private var error = false

    /**
     * String resource passed to activity.setError when next() is pressed after a failure.
     */
    private var lastError = R.string.devices_settings_maintenance_service_reboot_fail
    /**
     * Handle to the running countdown. A result cancels it, and so does a new countdown started by
     * runTimer.
     */
    internal var lastTimer: Future<Unit>? = null

    /**
     * Setting the error also enables Next on the UI thread, so the user can go on to the error
     * screen. If the fragment has no activity, the enable step is skipped.
     */
    internal fun setError(value: Boolean) {
        error = value
        if(value){
            val activity = activity as DeviceCloudRebootActivity?
            activity?.runOnUiThread {
                activity.nextEnabled = true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cloud_reboot_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A re-created view appends fresh rows. Without the clear, indices 0 and 1 would still
        // point at the old view's widgets.
        statesList.clear()

        val progressBar_action_1: ProgressBar =  requireView().findViewById(R.id.action_1_progress_bar) as ProgressBar
        val textView_action_1: TextView = requireView().findViewById(R.id.action_1_text) as TextView
        val imageView_action_1: ImageView = requireView().findViewById(R.id.action_1_image) as ImageView
        statesList.add(ProgressStateItem(progressBar_action_1, textView_action_1, imageView_action_1))

        val progressBar_action_2: ProgressBar =  requireView().findViewById(R.id.action_2_progress_bar) as ProgressBar
        val textView_action_2: TextView = requireView().findViewById(R.id.action_2_text) as TextView
        val imageView_action_2: ImageView = requireView().findViewById(R.id.action_2_image) as ImageView
        statesList.add(ProgressStateItem(progressBar_action_2, textView_action_2, imageView_action_2))

        // Tints each spinner. Below Lollipop the drawable is wrapped, tinted and unwrapped back
        // into the ProgressBar. Later versions apply an SRC_IN colour filter to the drawable in
        // place.
        for(item in statesList) {
            val newIndeterminateDrawable: Drawable
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                val unwrappedDrawable = item.progressBar.indeterminateDrawable
                newIndeterminateDrawable = DrawableCompat.wrap(unwrappedDrawable)
                DrawableCompat.setTint(newIndeterminateDrawable, ContextCompat.getColor(activity!!, R.color.general_text_color_1))
                item.progressBar.indeterminateDrawable = DrawableCompat.unwrap(newIndeterminateDrawable)
            }else{
                newIndeterminateDrawable = item.progressBar.indeterminateDrawable
                newIndeterminateDrawable.setColorFilter(ContextCompat.getColor(activity!!, R.color.general_text_color_1), PorterDuff.Mode.SRC_IN)
            }
        }

        // Every row starts greyed out with the waiting icon.
        for(i in 0 until statesList.size){
            setActionProgressStatus(i,NONE_STATUS)
        }

    }

    /**
     * Resets the flags on each attach, so an earlier run's result does not leak into next().
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        setError(false)
        success = false
        initialState = true
    }

    /**
     * Removes the folder at folderPathFW if it exists and logs the device interface out before
     * detaching.
     */
    override fun onDetach() {
        val file = File(folderPathFW)
        if (file.exists()) {
            file.deleteRecursively()
        }
        val activity = activity as DeviceCloudRebootActivity
        activity.devInterface?.logout()
        super.onDetach()
    }

    override fun onStart() {

        if (initialState){
            setError(false)
            success = false
            requireView().findViewById<LinearLayout>(R.id.reboot_block).visibility = View.GONE
            initialState = false
        }

        super.onStart()
    }

    /**
     * Three-way step. On the first press neither flag is set, so the reboot starts and Next is
     * disabled. After a failure setError(true) re-enables Next, and the next press shows
     * lastError. After success the press calls setSuccess.
     */
    override fun next() {
        requireView().findViewById<LinearLayout>(R.id.reboot_block).visibility = View.VISIBLE

        val activity = activity as DeviceCloudRebootActivity

        activity.nextEnabled = false

        if (error){
            lastTimer?.cancel(true)
            activity.setError(lastError)
        } else if(success) {
            activity.nextEnabled = true
            lastTimer?.cancel(true)
            activity.setSuccess()
        } else{
            // Runs on a background thread because reboot() makes a blocking network call.
            activity.doAsync {
                reboot()
            }
        }
    }

    /**
     * Sends a blocking reboot request keyed by the device MAC, converted by macStrToLong. A
     * non-SUCCESS error_code, an unsuccessful HTTP response and a thrown exception each mark row 0
     * FAIL and set the error. A null body changes neither the row nor the flags.
     */
    fun reboot(){
        val activity = activity as DeviceCloudRebootActivity? ?: return

        try {
            setActionProgressStatus(0,LOADING_STATUS)
            // execute() is synchronous, which is why this method must run off the main thread.
            val req = CloudApiManager.getInstance(activity).zenleroAPI.rebootDevice(DeviceHwidRequest(macStrToLong(activity.currentDev.addressMAC))).execute()
            if(req.isSuccessful){
                req.body()?.let {
                    val error = CloudError.getByValue(it.error_code)
                    if(error == CloudError.SUCCESS) {
                        // Only a SUCCESS code from the cloud moves on to waiting for the device.
                        waitDevice()
                    } else{
                        activity.runOnUiThread {
                            setActionProgressStatus(0,FAIL_STATUS)
                            setError(true)
                            Log.e(TAG, "rebootDevice error = " + it.error_code)
                        }
                    }
                }
            }else {
                activity.runOnUiThread {
                    setActionProgressStatus(0,FAIL_STATUS)
                    setError(true)
                    Log.e(TAG, "rebootDevice network error")
                }
            }
        }catch(e:Exception){
            activity.runOnUiThread {
                setActionProgressStatus(0,FAIL_STATUS)
                setError(true)
                Log.e(TAG, "rebootDevice network error " + e)
            }
        }
    }



    /**
     * Can be called from any thread because the view changes are posted to the UI thread. It does
     * nothing once the fragment has no activity. position must be 0 or 1. A status string outside
     * the four constants is stored but changes no view.
     */
    internal fun setActionProgressStatus(position:Int, status:String){
        val activity = activity
        if (activity != null) {
            activity.runOnUiThread {
                Log.e(TAG, "$position $status")
                statesList[position].status = status
                statesList[position].apply {
                    when (status) {
                        NONE_STATUS -> {
                            progressBar.visibility = View.GONE
                            imageView.visibility = View.VISIBLE
                            imageView.setColorFilter(ContextCompat.getColor(activity, R.color.drawable_disable_color))
                            imageView.setImageResource(R.drawable.firm3wait)

                            textView.setTextColor(ContextCompat.getColor(activity, R.color.general_text_color_1_disabled))
                        }
                        LOADING_STATUS -> {
                            progressBar.visibility = View.VISIBLE
                            imageView.visibility = View.GONE
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.general_text_color_1))
                        }
                        READY_STATUS -> {
                            progressBar.visibility = View.GONE
                            imageView.visibility = View.VISIBLE
                            imageView.setColorFilter(ContextCompat.getColor(activity, R.color.drawable_default_color))
                            imageView.setImageResource(R.drawable.firm1done)
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.general_text_color_1))
                        }
                        FAIL_STATUS -> {
                            progressBar.visibility = View.GONE
                            imageView.visibility = View.VISIBLE
                            imageView.setImageResource(R.drawable.error_icon)
                            imageView.setColorFilter(ContextCompat.getColor(activity, R.color.drawable_error_color))

                            textView.setTextColor(ContextCompat.getColor(activity, R.color.general_text_color_1))
                        }
                    }
                }
            }
        }
    }

    /**
     * The 60 s countdown and the 60 s sleep run in parallel. Row 0 then becomes READY, row 1
     * becomes LOADING, and a 120 s countdown replaces the first one. DAHUA, IMOU and HH devices
     * reconnect through the device interface, and all others through the MAC resolver.
     */
    fun waitDevice(){
        val activity = activity as DeviceCloudRebootActivity
        doAsync {
            // Give the device time to reboot before trying to reconnect
            runTimer((REBOOT_SLEEP_MSEC / 1000).toInt())
            Thread.sleep(REBOOT_SLEEP_MSEC)
            setActionProgressStatus(0, READY_STATUS)
            setActionProgressStatus(1, LOADING_STATUS)
            runTimer((WAIT_TIMEOUT_MSEC / 1000).toInt())
            if (activity.currentDev.sdkType in arrayOf(SdkType.DAHUA.type, SdkType.IMOU.type, SdkType.HH.type)) {
                connectVirtual()
            } else {
                connectWithMac()
            }
        }
    }

    /**
     * Logs out, registers the state listener, then logs in, so each later state change drives the
     * retries. A NO_CONNECTION inside 120 s of tStart waits 5 s and logs in again. For example, a
     * failure at 30 s retries at about 35 s, while a failure at 121 s takes the fail path.
     */
    private fun connectVirtual(){
        val activity = activity as DeviceCloudRebootActivity
        doAsync {
            setActionProgressStatus(1, LOADING_STATUS)
            val tStart = Calendar.getInstance().timeInMillis
            activity.devInterface?.logout()
            activity.devInterface?.setOnStateConnectionListener(object : IDevice.OnStateConnectionListener {
                override fun onStateChanged(state: ConnectionState) {
                    when (state) {
                        ConnectionState.NO_CONNECTION -> {
                            val tCurrent = Calendar.getInstance().timeInMillis
                            if ((tCurrent - tStart) < WAIT_TIMEOUT_MSEC) {
                                Thread.sleep(5000)
                                activity.devInterface?.login()
                            } else {
                                success = false
                                setError(true)
                                setActionProgressStatus(1, FAIL_STATUS)
                                // Stops the countdown and shows zero before the failure is
                                // reported.
                                lastTimer?.cancel(true)
                                activity.setTime(0, false)
                            }
                        }

                        // Connection proves the device is back, so success is recorded and the
                        // countdown stopped.
                        ConnectionState.CONNECTED -> {
                            success = true
                            setError(false)
                            setActionProgressStatus(1, READY_STATUS)
                            lastTimer?.cancel(true)
                            activity.setSuccess()
                        }

                        // Bad credentials will not improve on retry, so this fails at once instead
                        // of waiting out the timeout.
                        ConnectionState.WRONG_CREDENTIAL -> {
                            success = false
                            setError(true)
                            setActionProgressStatus(1, FAIL_STATUS)
                            lastTimer?.cancel(true)
                            activity.setTime(0, false)
                        }
                        else -> {}
                    }
                }
            })

            activity.devInterface?.login()
        }
    }

    /**
     * Drops any existing MAC connection, then tries initConnection every 5 s until it returns
     * SUCCESS or the elapsed time reaches 120 s. The elapsed time includes each sleep and each
     * attempt.
     */
    private fun connectWithMac(){
        val activity = activity as DeviceCloudRebootActivity
        doAsync {
            setActionProgressStatus(1, LOADING_STATUS)
            val macResolver = MacResolver.getInstance(activity as Context)

            macResolver.closeConnection(activity.currentDev.addressMAC)
            var error: Int = -1
            var time = 0L
            while((time < WAIT_TIMEOUT_MSEC) && (error != MacResolver.MacResolverError.SUCCESS.type)) {
                Log.e(TAG, "Trying to connect by mac, time left: " + (WAIT_TIMEOUT_MSEC - time) / 1000 + " sec")
                val t1 = System.currentTimeMillis()
                Thread.sleep(5000)
                error = macResolver.initConnection(activity.currentDev.addressMAC)
                val t2 = System.currentTimeMillis()
                // Counts real elapsed time, including the sleep. For example, attempts of 5 s
                // sleep plus 1 s connect reach 120000 ms after 20 tries.
                time += (t2 - t1)
                Log.e(TAG, "Recieve MAC error = $error")
            }

            if(error == MacResolver.MacResolverError.SUCCESS.type) {
                success = true
                setError(false)
                // The connection only served to prove the device is reachable, so it is closed
                // again.
                macResolver.closeConnection(activity.currentDev.addressMAC)
                activity.runOnUiThread {
                    setActionProgressStatus(1, READY_STATUS)
                    lastTimer?.cancel(true)
                    activity.setSuccess()
                }
            } else {
                success = false
                setError(true)
                setActionProgressStatus(1, FAIL_STATUS)
                lastTimer?.cancel(true)
                activity.setTime(0, false)
            }
        }
    }

    /**
     * Cancelling first keeps a single countdown writing to the activity. cancel(true) interrupts
     * the sleeping thread. The loop counts from start down to 0 inclusive, one step per second, so
     * start=60 makes 61 setTime calls.
     */
    fun runTimer(start:Int){
        val activity = activity as DeviceCloudRebootActivity
        lastTimer?.cancel(true)

        lastTimer = doAsync {
            for (i in start downTo 0){
                activity.setTime(i,true)
                Thread.sleep(1000)
            }
        }
    }
}
