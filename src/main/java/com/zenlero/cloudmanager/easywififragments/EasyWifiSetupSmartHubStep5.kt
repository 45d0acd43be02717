/*
 * Runs a two-step smart hub pairing screen: first it searches for a gateway, then it adds the
 * found gateway using the hosting activity's activator token. Each step is shown as a row of
 * progress bar, text and icon, held in statesList, and setActionProgressStatus switches a row
 * between four status strings on the UI thread. Results go back to EasyWifiAddDeviceActivity: a
 * supported device stores its id and calls next(), while failures show an error and bring back the
 * bottom card. statesList must be filled before any status call, and the TuyaManager listener is
 * swapped once a gateway is found.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

class EasyWifiSetupSmartHubStep5 : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiSetupSmartHubStep5::class.qualifiedName

    /**
     * These strings are compared with == in setActionProgressStatus. Any other value only updates
     * the stored status and leaves the views unchanged. The ProgressStateItem default "NONE"
     * equals NONE_STATUS.
     */
    internal val NONE_STATUS = "NONE"
    internal val LOADING_STATUS = "LOADING"
    internal val READY_STATUS = "READY"
    internal val FAIL_STATUS = "FAIL"

    /**
     * Index 0 is the gateway search row and index 1 is the add-device row; positions passed to
     * setActionProgressStatus must be 0 or 1.
     */
    private val statesList: MutableList<ProgressStateItem> = mutableListOf<ProgressStateItem>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.easywifi_setup_smarthub_step5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity

        // Clearing keeps a re-created view from appending extra rows bound to old views, which
        // would shift nothing but leave stale entries after index 1.
        statesList.clear()
        statesList.add(
            ProgressStateItem(
                requireView().findViewById(R.id.action_1_progress_bar),
                requireView().findViewById(R.id.action_1_text),
                requireView().findViewById(R.id.action_1_image)
            )
        )
        statesList.add(
            ProgressStateItem(
                requireView().findViewById(R.id.action_2_progress_bar),
                requireView().findViewById(R.id.action_2_text),
                requireView().findViewById(R.id.action_2_image)
            )
        )

        // All rows start greyed with the waiting icon before the first step is marked as loading.
        for (i in 0 until statesList.size) {
            setActionProgressStatus(i, NONE_STATUS)
        }

        setActionProgressStatus(0, LOADING_STATUS)

        val tuyaManager: TuyaManager = TuyaManager(context)
        // This first listener handles only failure. If the search finishes unsuccessfully, step 0
        // shows the error icon, step 1 goes back to waiting, and the not-found error is shown.
        // Success is driven by the searchGateway callback instead.
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun finished(success: Boolean) {
                if (!success)
                    context.runOnUiThread(Runnable {
                        setActionProgressStatus(0, FAIL_STATUS)
                        setActionProgressStatus(1, NONE_STATUS)
                        failConfigure(R.string.wizards_wirelessconnect_smart_hub_errors_device_not_found)
                    })
            }
        }

        // A null gatewayBean does nothing here; reporting that case depends on the onFinished
        // listener set above.
        tuyaManager.searchGateway(120) { gatewayBean ->
            if (gatewayBean != null) {
                context.runOnUiThread(Runnable {
                    setActionProgressStatus(0, READY_STATUS)
                    setActionProgressStatus(1, LOADING_STATUS)

                    // Reassigning onFinished before addGateway means the search-phase failure
                    // handler no longer receives calls through this property. The outcome now
                    // comes through onDeviceAdded or onError, and finished is left empty.
                    tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
                        override fun onDeviceAdded(devId: String) {
                            context.runOnUiThread(Runnable {
                                successfulConfigure(devId)
                            })
                        }

                        override fun onError(errorCode: String, errorMessage: String) {
                            context.runOnUiThread(Runnable {
                                failConfigure(R.string.wizards_wirelessconnect_smart_hub_errors_failed_to_add_the_device)
                            })
                        }

                        override fun finished(success: Boolean) {
                        }
                    }

                    tuyaManager.addGateway(
                        gatewayBean,
                        context.tuyaActivatorToken
                    )
                })
            }
        }

        // The bottom card stays hidden while pairing runs; failConfigure and successfulConfigure
        // show it again.
        context.showBottomCardView(false)
    }

    /**
     * The activity check skips the update when the fragment is no longer attached by the time a
     * callback arrives.
     */
    internal fun failConfigure(errorId: Int) {
        if (getActivity() != null) {
                val context: EasyWifiAddDeviceActivity = getActivity() as EasyWifiAddDeviceActivity
                context.showBottomCardView(true)
                context.setError(errorId)
        }
    }

    /**
     * Returns early when detached, so neither the support check nor navigation runs.
     */
    internal fun successfulConfigure(devId: String) {
        val context: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity? ?: return
        context.showBottomCardView(true)

        val tuyaManager: TuyaManager = TuyaManager(context)
        // A supported device id is stored on the activity before next() moves the wizard on. An
        // unsupported one is removed again and the generic configuration error is shown instead.
        if (tuyaManager.isSupported(devId)) {
            Log.d(TAG, "successful configure.IP =" + devId)

            if (getActivity() != null) {
                context.tuyaDevId = devId
                context.next()
            }
        } else {
            tuyaManager.removeDevice(devId)
            context.setError(R.string.wizards_common_configuration_failed)
        }
    }

    internal fun setActionProgressStatus(
        position: Int,
        status: String
    ) {
        // No activity means no context for colours, so the call is dropped. The view work is
        // posted to the UI thread because this method is called from TuyaManager callbacks as well
        // as from onViewCreated.
        val context: EasyWifiAddDeviceActivity? = getActivity() as EasyWifiAddDeviceActivity?
        if (context == null)
            return

        getActivity()?.runOnUiThread(Runnable {
            run {
                Log.e(TAG, "$position $status")
                // Example: setActionProgressStatus(1, LOADING_STATUS) stores "LOADING" on row 1,
                // shows its spinner, hides its icon and sets the normal text colour.
                statesList[position].status = status
                val current: ProgressStateItem = statesList[position]
                if (status == NONE_STATUS) {
                    current.progressBar.visibility = View.GONE
                    current.imageView.visibility = View.VISIBLE
                    current.imageView.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.drawable_disable_color
                        )
                    )
                    current.imageView.setImageResource(R.drawable.firm3wait)
                    current.textView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.general_text_color_1_disabled
                        )
                    )
                } else if (status == LOADING_STATUS) {
                    current.progressBar.visibility = View.VISIBLE
                    current.imageView.visibility = View.GONE
                    current.textView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.general_text_color_1
                        )
                    )
                } else if (status == READY_STATUS) {
                    current.progressBar.visibility = View.GONE
                    current.imageView.visibility = View.VISIBLE
                    current.imageView.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.drawable_default_color
                        )
                    )
                    current.imageView.setImageResource(R.drawable.firm1done)
                    current.textView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.general_text_color_1
                        )
                    )
                } else if (status == FAIL_STATUS) {
                    current.progressBar.visibility = View.GONE
                    current.imageView.visibility = View.VISIBLE
                    current.imageView.setImageResource(R.drawable.error_icon)
                    current.imageView.setColorFilter(
                        ContextCompat.getColor(
                            context,
                            R.color.drawable_error_color
                        )
                    )
                    current.textView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.general_text_color_1
                        )
                    )
                }
            }
        })
    }

    /**
     * Groups one step's views with the last status string set for that step.
     */
    data class ProgressStateItem(
        val progressBar: ProgressBar,
        val textView: TextView,
        val imageView: ImageView,
        var status: String = "NONE"
    )
}
