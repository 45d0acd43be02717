/*
 * Runs a three-step progress screen for changing a cloud recording subscription. First it cancels
 * the plan on each camera that has cloud recording. When recording is enabled, it then pays for
 * the selected plan on every camera. Finally it waits for the first device to answer by MAC before
 * moving on. Each step is one row in statesList, and setActionProgressStatus sets the row's status
 * to NONE, LOADING, READY or FAIL. onViewCreated builds the rows and calls canceling(), which
 * hands off to accepting() or waiting() from a background thread. Any failed call sets the shared
 * errorOccurred flag, which sends the user to the activity's failed fragment instead of the
 * waiting step.
 */
package com.zenlero.cloudmanager.cloudrecordingfragments

import android.content.Context
import android.graphics.PorterDuff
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
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.PayNowRecordingPlanRequest
import com.zenlero.cloudmanager.CloudRecordingConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.MacResolver
import org.jetbrains.anko.doAsync
import retrofit2.Response

class SubscriptionUpdateFragment : CloudRecordingAbstractFragment() {
    internal val TAG = SubscriptionUpdateFragment::class.qualifiedName

    /**
     * One on-screen row: the views for one step plus the status string last applied to it; the
     * default "NONE" matches NONE_STATUS.
     */
    data class ProgressStateItem (val progressBar: ProgressBar,
                                  val textView: TextView,
                                  val imageView: ImageView,
                                  var status: String = "NONE")
    private val NONE_STATUS = "NONE"
    private val LOADING_STATUS = "LOADING"
    internal val READY_STATUS = "READY"
    private val FAIL_STATUS = "FAIL"

    /**
     * Index 0 is cancelling, 1 is accepting and 2 is waiting for the device, so positions passed
     * to setActionProgressStatus must be 0 to 2 once onViewCreated has filled the list.
     */
    private val statesList = ArrayList<ProgressStateItem> ()

    /**
     * Caps the total time connectWithMac spends retrying; with its 5-second sleeps this allows
     * about 24 attempts.
     */
    internal val WAIT_TIME_MSEC: Long = 120000 // two minutes
    /**
     * Written by the background loops of both canceling and accepting but reset only in canceling,
     * so a cancel failure still leads to the failed fragment even when every accept succeeds.
     */
    internal var errorOccurred = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.subscription_update_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as? CloudRecordingConfigActivity ?: return
        // onViewCreated can run again on a new view; without clearing, the old rows would stay at
        // indices 0 to 2 and the new rows would be appended after them.
        statesList.clear()

        statesList.add(ProgressStateItem(
            requireView().findViewById(R.id.action_1_progress_bar),
            requireView().findViewById(R.id.action_1_text),
            requireView().findViewById(R.id.action_1_image)
        ))
        statesList.add(ProgressStateItem(
            requireView().findViewById(R.id.action_2_progress_bar),
            requireView().findViewById(R.id.action_2_text),
            requireView().findViewById(R.id.action_2_image)
        ))
        statesList.add(ProgressStateItem(
            requireView().findViewById(R.id.action_3_progress_bar),
            requireView().findViewById(R.id.action_3_text),
            requireView().findViewById(R.id.action_3_image)
        ))
        statesList.forEach {
            // Both branches tint the spinner with general_text_color_1: before Lollipop through a
            // DrawableCompat wrap and unwrap, from Lollipop on with a color filter set directly on
            // the drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val wrapped = DrawableCompat.wrap(it.progressBar.indeterminateDrawable)
                DrawableCompat.setTint(wrapped,  ContextCompat.getColor(this.activity!!, R.color.general_text_color_1));
                it.progressBar.indeterminateDrawable = DrawableCompat.unwrap(wrapped)
            } else {
                it.progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this.activity!!, R.color.general_text_color_1), PorterDuff.Mode.SRC_IN)
            }
        }

        // Every row starts as NONE (grey wait icon and disabled text) before the chain begins.
        for (position in 0 until statesList.size)
            setActionProgressStatus(position, NONE_STATUS)

        // Shown only when recording is being enabled, the same condition under which canceling
        // calls accepting().
        requireView().findViewById<LinearLayout>(R.id.applying_state_block).visibility =
            if (activity.recordEnabled) View.VISIBLE else View.GONE

        // Hidden when no plan has cloud recording; canceling still runs in that case and marks
        // step 0 READY without making any calls.
        requireView().findViewById<LinearLayout>(R.id.cancelling_state_block).visibility =
            if (activity.currentPlans.any { it.camera_has_cloud_recording }) View.VISIBLE else View.GONE

        // Hidden when accountConfig is set, the case in which waiting() finishes without calling
        // connectWithMac.
        requireView().findViewById<LinearLayout>(R.id.waiting_state_block).visibility =
            if (activity.accountConfig) View.GONE else View.VISIBLE

        canceling()
    }

    /**
     * Posts the change to the UI thread, so the background blocks below can call it directly; if
     * the fragment has no activity the update is dropped, and a status other than the four
     * constants is stored but changes no views.
     */
    internal fun setActionProgressStatus(position: Int, status: String) {
        activity?.runOnUiThread {
            Log.e(TAG, position.toString() + " " + status)
            statesList[position].status = status
            val view = statesList[position]

            if (status == NONE_STATUS) {
                view.progressBar.visibility = View.GONE
                view.imageView.visibility = View.VISIBLE
                view.imageView.setColorFilter(ContextCompat.getColor(activity!!, R.color.drawable_disable_color))
                view.imageView.setImageResource(R.drawable.firm3wait)
                view.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1_disabled))
            } else if (status == LOADING_STATUS) {
                view.progressBar.visibility = View.VISIBLE
                view.imageView.visibility = View.GONE
                view.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1))
            } else if (status == READY_STATUS) {
                view.progressBar.visibility = View.GONE
                view.imageView.visibility = View.VISIBLE
                view.imageView.setColorFilter(ContextCompat.getColor(activity!!, R.color.drawable_default_color))
                view.imageView.setImageResource(R.drawable.firm1done)
                view.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1))
            } else if (status == FAIL_STATUS) {
                view.progressBar.visibility = View.GONE
                view.imageView.visibility = View.VISIBLE
                view.imageView.setImageResource(R.drawable.error_icon)
                view.imageView.setColorFilter(ContextCompat.getColor(activity!!, R.color.drawable_error_color))
                view.textView.setTextColor(ContextCompat.getColor(activity!!, R.color.general_text_color_1))
            }
        }
    }

    fun canceling() {
        errorOccurred = false
        val activity = activity as? CloudRecordingConfigActivity ?: return
        activity.runOnUiThread {
            setActionProgressStatus(0, LOADING_STATUS)
        }

        // Each request is run synchronously with execute() inside doAsync, so cameras are
        // cancelled one at a time on the background thread.
        activity.doAsync {
            val api = CloudApiManager.getInstance(activity).zenleroAPI
            for (current in activity.currentPlans) {
                if (!current.camera_has_cloud_recording)
                    continue
                try {
                    val requestCancel: Response<ErrorResponse> =
                        api.cancelRecordingPlan(CameraIdRequest(current.camera_id)).execute()

                    // A camera counts as failed on a non-successful HTTP response, on a body whose
                    // error_code is not 0 (a missing body gives null, which is not 0), or on any
                    // exception.
                    if (requestCancel.isSuccessful) {
                        if (requestCancel.body()?.error_code == 0) {
                            Log.e(TAG, "canceled ${current.camera_id}")
                        } else {
                            Log.e(TAG, "error cancelling error = ${requestCancel.body()?.error_code}; ${current.camera_id}")
                            errorOccurred = true
                        }
                    } else {
                        Log.e(TAG, "error cancelling ${current.camera_id}")
                        errorOccurred = true
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "error cancelling ${current.camera_id}")
                    errorOccurred = true
                }
            }
            // Step 0 turns READY even when errors occurred; the failure shows up later as a switch
            // to the failed fragment rather than as a FAIL icon.
            activity.runOnUiThread {
                setActionProgressStatus(0, READY_STATUS)
            }

            // accepting() is called from this background thread, and it posts its own UI updates
            // and starts its own doAsync.
            if (activity.recordEnabled) {
                accepting()
            } else {
                activity.runOnUiThread {
                    if (errorOccurred) {
                        activity.gotoFailedFragment()
                    } else {
                        waiting()
                    }
                }
            }
        }
    }

    /**
     * Pays for activity.selectedPlanID on every camera in currentPlans, whether or not it had
     * cloud recording before.
     */
    fun accepting() {
        val activity = activity as? CloudRecordingConfigActivity ?: return
        activity.runOnUiThread {
            setActionProgressStatus(1, LOADING_STATUS)
        }

        activity.doAsync {
            val api = CloudApiManager.getInstance(activity).zenleroAPI
            for (current in activity.currentPlans) {
                try {
                    val requestAction: Response<ErrorResponse> = api.payNowRecordingPlan(
                        PayNowRecordingPlanRequest(current.camera_id, activity.selectedPlanID)
                    ).execute()
                    if (requestAction.isSuccessful) {
                        if (requestAction.body()?.error_code == 0) {
                            Log.e(TAG, "accepted ${current.camera_id}")
                        } else {
                            Log.e(TAG, "error accepting error = ${requestAction.body()?.error_code}; ${current.camera_id}")
                            errorOccurred = true
                        }
                    } else {
                        Log.e(TAG, "error accepting ${current.camera_id}")
                        errorOccurred = true
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "error accepting ${current.camera_id}")
                    errorOccurred = true
                }
            }

            activity.runOnUiThread {
                setActionProgressStatus(1, READY_STATUS)
                // This check covers failures from the cancel step as well as from accepting,
                // because errorOccurred was not reset in between.
                if (errorOccurred) {
                    activity.gotoFailedFragment()
                } else {
                    waiting()
                }
            }
        }
    }

    /**
     * Step 1 is marked READY here too, because when recording is disabled canceling comes straight
     * here and step 1 would otherwise stay NONE.
     */
    fun waiting() {
        val activity = activity as? CloudRecordingConfigActivity ?: return
        activity.runOnUiThread {
            setActionProgressStatus(1, READY_STATUS)
        }
        // With accountConfig set there is nothing to wait for, so step 2 turns READY at once and
        // the activity moves on.
        if (activity.accountConfig) {
            setActionProgressStatus(2, READY_STATUS)
            activity.next()
        } else {
            activity.runOnUiThread {
                setActionProgressStatus(2, LOADING_STATUS)
            }
            connectWithMac()
        }
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.devices_settings_subscriptions_subscription_updates)
    }

    override fun showBottomControl(ctx: Context): Boolean {
        return false
    }

    /**
     * Back navigation stays disabled while the chain runs, since its background work keeps calling
     * into the activity.
     */
    override fun backDisabled(): Boolean {
        return true
    }

    /**
     * Moving forward is done by the activity.next() calls in waiting and connectWithMac rather
     * than by this method.
     */
    override fun onNext() : Boolean {
        return false
    }

    private fun connectWithMac() {
        val activity = activity as? CloudRecordingConfigActivity ?: return
        doAsync {
            val tool = MacResolver.getInstance(activity)
            // Uses the first device's MAC; an empty list or a null address gives an empty string,
            // so the !! below cannot throw.
            val mac: String? = activity.devList.getOrNull(0)?.dev?.addressMAC ?: ""
            // Any open connection for this MAC is closed before the retry loop calls
            // initConnection.
            tool.closeConnection(mac!!)
            var currentRec: Int = -1
            var recTime: Long = 0
            // Retry every 5 seconds until the device answers or the wait time runs out
            while ((recTime < WAIT_TIME_MSEC) && (currentRec != MacResolver.MacResolverError.SUCCESS.type)) {
                Log.e(TAG, "Trying to connect by mac, time left: " + (WAIT_TIME_MSEC - recTime) / 1000 + " sec")
                val startTime = System.currentTimeMillis()
                Thread.sleep(5000)
                currentRec = tool.initConnection(mac)
                // The measured time includes both the sleep and initConnection, so a slow attempt
                // uses more of the budget: a 5 s sleep plus a 3 s call adds 8000 ms.
                recTime += System.currentTimeMillis() - startTime
                Log.e(TAG, "Recieve MAC error = " + currentRec)
            }
            // The connection opened by a successful attempt is closed again; after a timeout there
            // is nothing to close.
            if (currentRec == MacResolver.MacResolverError.SUCCESS.type)
                tool.closeConnection(mac)
            // Step 2 turns READY and the activity advances whether or not the device answered
            // within WAIT_TIME_MSEC.
            activity.runOnUiThread{
                setActionProgressStatus(2, READY_STATUS)
                activity.next()
            }

        }
    }
}
