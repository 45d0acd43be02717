/*
 * Runs a three-step progress screen for a cloud streaming subscription change. The steps are:
 * cancel streaming on cameras that have it, pay for the selected plan on every camera when
 * recording is enabled, then wait for the first device to answer by MAC unless the account setting
 * is on. Each step is a row of spinner, text and icon, restyled by setActionProgressStatus from a
 * status string. Control runs canceling, then accepting (optional), then waiting, then
 * connectWithMac. Network work runs on doAsync background threads and view changes are posted to
 * the UI thread. Any cancel or pay error sets errorOccurred and sends the activity to
 * gotoFailedFragment; otherwise activity.next() ends the screen.
 */
package com.zenlero.cloudmanager.cloudstreamingfragments

import android.content.Context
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
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.PayNowStreamingPlanRequest
import com.zenlero.cloudmanager.CloudStreamingConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.MacResolver

import org.jetbrains.anko.doAsync

class SubscriptionUpdateFragment : CloudStreamingAbstractFragment() {
    /**
     * Written by canceling and accepting on background threads and read afterwards on the UI
     * thread to pick failure or waiting. It is reset only at the start of canceling, so a cancel
     * error still leads to failure after accepting succeeds.
     */
    internal var errorOccurred = false
    internal val TAG = SubscriptionUpdateFragment::class.qualifiedName
    /**
     * Status strings compared in setActionProgressStatus; ProgressStateItem's default "NONE"
     * equals this value.
     */
    private val NONE_STATUS = "NONE"
    private val LOADING_STATUS = "LOADING"
    internal val READY_STATUS = "READY"
    private val FAIL_STATUS = "FAIL"
    /**
     * Total budget for MAC polling in connectWithMac: 120 * 1000 = 120000 ms, i.e. two minutes.
     */
    internal val WAIT_TIME_MSEC = (120 * 1000).toLong()
    /**
     * Index 0 is the cancel row, 1 the pay row, 2 the waiting row; the step methods address rows
     * by these indices.
     */
    private val statesList: MutableList<ProgressStateItem> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.subscription_update_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a CloudStreamingConfigActivity host nothing is set up and the chain never
        // starts.
        val activity = activity as? CloudStreamingConfigActivity ?: return

        // Cleared first so a recreated view holds exactly three rows instead of appending to the
        // old ones.
        statesList.clear()
        statesList.apply {
            add(
                ProgressStateItem(
                    requireView().findViewById(R.id.action_1_progress_bar),
                    requireView().findViewById(R.id.action_1_text),
                    requireView().findViewById(R.id.action_1_image)
                )
            )
            add(
                ProgressStateItem(
                    requireView().findViewById(R.id.action_2_progress_bar),
                    requireView().findViewById(R.id.action_2_text),
                    requireView().findViewById(R.id.action_2_image)
                )
            )
            add(
                ProgressStateItem(
                    requireView().findViewById(R.id.action_3_progress_bar),
                    requireView().findViewById(R.id.action_3_text),
                    requireView().findViewById(R.id.action_3_image)
                )
            )
        }
        // Tints each spinner; below Lollipop the drawable is wrapped and tinted through
        // DrawableCompat, on newer versions a SRC_IN color filter is applied directly.
        statesList.forEach {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val wrappedDrawable = DrawableCompat.wrap(it.progressBar.indeterminateDrawable)
                DrawableCompat.setTint(
                    wrappedDrawable,
                    ContextCompat.getColor(activity!!, R.color.general_text_color_1)
                )
                it.progressBar.indeterminateDrawable = DrawableCompat.unwrap(wrappedDrawable)
            } else {
                it.progressBar.indeterminateDrawable.setColorFilter(
                    ContextCompat.getColor(
                        activity!!, R.color.general_text_color_1
                    ), android.graphics.PorterDuff.Mode.SRC_IN
                )
            }
        }
        // Every row starts greyed out with the wait icon until its step begins.
        for (i in 0 until statesList.size) setActionProgressStatus(i, NONE_STATUS)

        // A block is shown only when its step does work: paying needs recordEnabled, cancelling
        // needs a plan with camera_has_cloud_streaming, and waiting is skipped when accountConfig
        // is set.
        requireView().findViewById<LinearLayout>(R.id.applying_state_block).visibility =
            if (activity.recordEnabled) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.cancelling_state_block).visibility =
            if (activity.currentPlans.firstOrNull { it.camera_has_cloud_streaming } != null) View.VISIBLE
            else View.GONE
        requireView().findViewById<LinearLayout>(R.id.waiting_state_block).visibility =
            if (activity.accountConfig) View.GONE
            else View.VISIBLE

        // The chain starts as soon as the rows exist, because canceling indexes into statesList.
        canceling()
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; if the fragment has no activity
     * the call is dropped. The position must be 0 to 2, and a status outside the four constants is
     * stored but changes no views.
     */
    internal fun setActionProgressStatus(position: Int, status: String) {
        activity?.runOnUiThread {
            Log.e(TAG, position.toString() + " " + status)
            val item = statesList[position].apply {
                this.status = status
            }
            when (status) {
                NONE_STATUS -> {
                    with(item) {
                        progressBar.visibility = View.GONE
                        imageView.visibility = View.VISIBLE
                        imageView.setColorFilter(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.drawable_disable_color
                            )
                        )
                        imageView.setImageResource(R.drawable.firm3wait)
                        textView.setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.general_text_color_1_disabled
                            )
                        )
                    }
                }
                LOADING_STATUS -> {
                    with(item) {
                        progressBar.visibility = View.VISIBLE
                        imageView.visibility = View.GONE
                        textView.setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.general_text_color_1
                            )
                        )
                    }
                }
                READY_STATUS -> {
                    with(item) {
                        progressBar.visibility = View.GONE
                        imageView.visibility = View.VISIBLE
                        imageView.setColorFilter(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.drawable_default_color
                            )
                        )
                        imageView.setImageResource(R.drawable.firm1done)
                        textView.setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.general_text_color_1
                            )
                        )
                    }
                }
                FAIL_STATUS -> {
                    with(item) {
                        progressBar.visibility = View.GONE
                        imageView.visibility = View.VISIBLE
                        imageView.setImageResource(R.drawable.error_icon)
                        imageView.setColorFilter(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.drawable_error_color
                            )
                        )
                        textView.setTextColor(
                            ContextCompat.getColor(
                                activity!!,
                                R.color.general_text_color_1
                            )
                        )
                    }
                }
            }
        }
    }

    fun canceling() {
        errorOccurred = false
        val activity = activity as? CloudStreamingConfigActivity ?: return
        // The status call posts to the UI thread again itself, so the row updates after this outer
        // post runs.
        activity.runOnUiThread { setActionProgressStatus(0, LOADING_STATUS) }
        activity.doAsync {
            val api = CloudApiManager.getInstance(activity)
            // Cameras are cancelled one after another with blocking execute() calls. A camera
            // counts as failed on a non-2xx reply, on an error_code other than 0 (a missing body
            // included), or on an exception. The loop always goes on to the next camera.
            activity.currentPlans.filter { it.camera_has_cloud_streaming }.forEach { camPlan ->
                try {
                    val reply =
                        api.zenleroAPI.cancelStreamingPlan(CameraIdRequest(camPlan.camera_id))
                            .execute()
                    if (reply.isSuccessful) {
                        if (reply.body()?.error_code == 0) Log.e(
                            TAG,
                            "canceled ${camPlan.camera_id}"
                        )
                        else {
                            Log.e(TAG, "error cancelling error = ${reply.body()?.error_code}; ${camPlan.camera_id}")
                            errorOccurred = true
                        }
                    } else {
                        Log.e(TAG, "error cancelling ${camPlan.camera_id}")
                        errorOccurred = true
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "error cancelling ${camPlan.camera_id}")
                    errorOccurred = true
                }
            }
            // The cancel row turns to done even when a camera failed; failure is reported only
            // afterwards.
            activity.runOnUiThread { setActionProgressStatus(0, READY_STATUS) }
            // With recording on, the error decision passes to accepting, which is called from this
            // background thread and posts its own updates.
            if (activity.recordEnabled) accepting()
            else {
                activity.runOnUiThread {
                    if (errorOccurred) activity.gotoFailedFragment()
                    else waiting()
                }
            }
        }
    }

    /**
     * Pays selectedPlanID for every camera in currentPlans, not only those that had streaming,
     * using the same per-camera error rules as canceling.
     */
    fun accepting() {
        val activity = activity as? CloudStreamingConfigActivity ?: return
        activity.runOnUiThread { setActionProgressStatus(1, LOADING_STATUS) }
        activity.doAsync {
            val api = CloudApiManager.getInstance(activity)
            activity.currentPlans.forEach { camPlan ->
                try {
                    val reply = api.zenleroAPI
                        .payNowStreamingPlan(PayNowStreamingPlanRequest(camPlan.camera_id, activity.selectedPlanID))
                        .execute()
                    if (reply.isSuccessful) {
                        if (reply.body()?.error_code == 0) Log.e(
                            TAG,
                            "accepted ${camPlan.camera_id}"
                        )
                        else {
                            Log.e(TAG, "error accepting error = ${reply.body()?.error_code}; ${camPlan.camera_id}")
                            errorOccurred = true
                        }
                    } else {
                        Log.e(TAG, "error accepting ${camPlan.camera_id}")
                        errorOccurred = true
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "error accepting ${camPlan.camera_id}")
                    errorOccurred = true
                }
            }
            // errorOccurred here also includes cancel errors, since accepting does not reset it.
            activity.runOnUiThread {
                setActionProgressStatus(1, READY_STATUS)
                if (errorOccurred) activity.gotoFailedFragment()
                else waiting()
            }
        }
    }

    fun waiting() {
        val activity = activity as? CloudStreamingConfigActivity ?: return
        // Marks the pay row done here as well, so it reads done even on the path where accepting
        // was skipped.
        activity.runOnUiThread { setActionProgressStatus(1, READY_STATUS) }
        // When accountConfig is set, no device wait is needed and the screen finishes at once.
        if (activity.accountConfig) {
            setActionProgressStatus(2, READY_STATUS)
            activity.next()
        } else {
            activity.runOnUiThread { setActionProgressStatus(2, LOADING_STATUS) }
            connectWithMac()
        }
    }

    override fun getTitle(ctx: Context) =
        ctx.getString(R.string.devices_settings_subscriptions_subscription_updates)

    /**
     * Closes any open MAC connection to the first device and then retries initConnection until it
     * returns SUCCESS or the time budget runs out.
     */
    private fun connectWithMac() {
        val activity = activity as? CloudStreamingConfigActivity ?: return
        doAsync {
            //if some device is connected through mac, disconnect it
            val macResolver = MacResolver.getInstance(activity)
            // An empty device list gives an empty MAC, which is still passed to closeConnection
            // and initConnection.
            val devMac = activity.devList.getOrNull(0)?.dev?.addressMAC ?: ""
            macResolver.closeConnection(devMac)

            //try to connect
            var macError: Int = -1
            var timePassed = 0L
            // timePassed adds the real time of each pass, sleep and connect attempt included. At 6
            // s per pass (5 s sleep plus 1 s connect), about 20 attempts fit in 120 s. The check
            // runs before each pass, so at 119 s one more full pass still happens.
            while ((timePassed < WAIT_TIME_MSEC) && macError != MacResolver.MacResolverError.SUCCESS.type) {
                Log.e(TAG, "Trying to connect by mac, time left: ${(WAIT_TIME_MSEC - timePassed) / 1000} sec")
                val startTime = System.currentTimeMillis()
                Thread.sleep(5000)
                macError = macResolver.initConnection(devMac)
                timePassed += System.currentTimeMillis() - startTime
                Log.e(TAG, "Recieve MAC error = $macError")
            }
            // Only a successful connection is closed. Success and timeout both go on to mark the
            // row done and call next(), so a timeout does not lead to the failure screen.
            if (macError == MacResolver.MacResolverError.SUCCESS.type) {
                //disconnect normally
                macResolver.closeConnection(devMac)
            }
            activity.runOnUiThread {
                setActionProgressStatus(2, READY_STATUS)
                activity.next()
            }
        }
    }

    /**
     * Back is reported as disabled while the steps run; the screen moves on through the
     * activity.next() calls above.
     */
    override fun backDisabled() = true

    override fun onNext() = false

    /**
     * The bottom control is hidden for this screen.
     */
    override fun showBottomControl(ctx: Context) = false

    /**
     * One progress row's views plus the last status string stored by setActionProgressStatus.
     */
    data class ProgressStateItem(val progressBar: ProgressBar, val textView: TextView, val imageView: ImageView, var status: String = "NONE")

}
