/*
 * Shows the current arm state of a Satel alarm and sends arm and disarm requests for all of its
 * partitions through the cloud API. The host pushes a SatelConfig through satelConfigUpdated,
 * which stores the armed state and partition count and redraws the status icons and text. The
 * first button asks for a PIN through getPinCode and then disarms. The second button asks for an
 * arm type through onRequestArmTypeBottomSheet, and armTypeSelected then asks for a PIN and arms.
 * Every reply goes to onCloudAPIError, and the two stored values survive recreation through the
 * saved instance bundle.
 */
package com.zenlero.cloudmanager.satelfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.SatelArmDeviceRequest
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudapi.json.SatelDisarmDeviceRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoteControlSatelFragment: SatelAbstractFragment() {
    private val TAG = RemoteControlSatelFragment::class.qualifiedName
    /**
     * Device id sent in every arm and disarm request; it stays 0 until the host assigns it.
     */
    var hwid: Long = 0
    /**
     * Size of the partition list sent with each request: a value of 3 sends [1, 2, 3], and 0 sends
     * an empty list.
     */
    var partitionsCounter: Int = 0
    var onCloudAPIError: (Int) -> Unit = {}
    var forceUpdateData: () -> Unit = {}
    /**
     * The host shows its chooser and calls the given callback with the chosen arm code; the
     * default no-op means the second button does nothing until it is replaced.
     */
    var onRequestArmTypeBottomSheet: (((Int) -> Unit) -> Unit) = {}
    /**
     * The host obtains a PIN and passes it to the callback; with the default no-op, no request is
     * ever sent.
     */
    var getPinCode: (((String) -> Unit) -> Unit) = {}
    /**
     * -1 means unknown until a config or saved state arrives; updateArmedState draws 0 as
     * disarmed, 1 as partially armed and 2 as fully armed.
     */
    private var armedState = -1

    /**
     * Redraws both icons and the status text for armedState; any other value leaves the view as it
     * is. requireView throws IllegalStateException when there is no view, and that is logged here
     * rather than rethrown, so this can be called at any point in the lifecycle.
     */
    fun updateArmedState() {
        try {
            when (armedState) {
                0 -> {
                    requireView().findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.satel_unarm_open)
                    requireView().findViewById<ImageView>(R.id.icon2).setImageResource(R.drawable.satel_unarm_closed)
                    requireView().findViewById<TextView>(R.id.text_status).setText(R.string.devices_settings_external_devices_satel_main_states_disarmed)
                    val activity = activity
                    // The text colour is only set while attached to an activity, because
                    // ContextCompat.getColor needs a context.
                    if (activity != null) {
                        requireView().findViewById<TextView>(R.id.text_status).setTextColor(ContextCompat.getColor(activity, R.color.satel_disarm_button_color));
                    }
                }
                1 -> {
                    requireView().findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.satel_arm_open)
                    requireView().findViewById<ImageView>(R.id.icon2).setImageResource(R.drawable.satel_partial_arm_closed)
                    requireView().findViewById<TextView>(R.id.text_status).setText(R.string.devices_settings_external_devices_satel_main_states_partially_armed)
                    val activity = activity
                    if (activity != null) {
                        requireView().findViewById<TextView>(R.id.text_status).setTextColor(ContextCompat.getColor(activity, R.color.satel_arm_yellow_color));
                    }
                }
                2 -> {
                    requireView().findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.satel_arm_open)
                    requireView().findViewById<ImageView>(R.id.icon2).setImageResource(R.drawable.satel_arm_closed)
                    requireView().findViewById<TextView>(R.id.text_status).setText(R.string.devices_settings_external_devices_satel_main_states_fully_armed)
                    val activity = activity
                    if (activity != null) {
                        requireView().findViewById<TextView>(R.id.text_status).setTextColor(ContextCompat.getColor(activity, R.color.satel_arm_red_color));
                    }
                }
                -1 -> {
                    requireView().findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.satel_arm_open)
                    requireView().findViewById<ImageView>(R.id.icon2).setImageResource(R.drawable.satel_unarm_closed)
                    requireView().findViewById<TextView>(R.id.text_status).setText(R.string.devices_settings_external_devices_satel_main_states_unknown)
                    val activity = activity
                    if (activity != null) {
                        requireView().findViewById<TextView>(R.id.text_status).setTextColor(ContextCompat.getColor(activity, R.color.satel_unknown_color));
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Reapplies the state in case a config arrived while the view was not shown.
     */
    override fun onStart() {
        super.onStart()
        updateArmedState()
    }

    override fun satelConfigUpdated(satelConfig: SatelConfig) {
        // The stored values are what the arm, disarm and save paths read later.
        armedState = satelConfig.armedState
        partitionsCounter = satelConfig.partitionsCounter
        updateArmedState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.remote_control_satel_fragment, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in onViewStateRestored.
        outState.putInt("satel_armed_state_saved_instance", armedState)
        outState.putInt("satel_partition_counter_saved_instance", partitionsCounter)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Each key is checked separately, so a bundle without it keeps the current value instead
        // of getInt's default of 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("satel_armed_state_saved_instance")) {
            armedState = savedInstanceState.getInt("satel_armed_state_saved_instance")
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("satel_partition_counter_saved_instance")) {
            partitionsCounter = savedInstanceState.getInt("satel_partition_counter_saved_instance")
        }
        updateArmedState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        // Draws the state before the listeners are attached; if there is no activity yet, neither
        // button gets a listener.
        updateArmedState()
        if (activity != null) {
            requireView().findViewById<ConstraintLayout>(R.id.button1).setOnClickListener {
                getPinCode() { pinCode ->
                    // Partitions are numbered from 1 to partitionsCounter
                    CloudApiManager.getInstance(activity).zenleroAPI.satelDisarmDevice(SatelDisarmDeviceRequest(hwid, pinCode, IntArray(partitionsCounter) { it + 1 }.toList()))
                        .enqueue(object : Callback<ErrorResponse> {
                            override fun onResponse(
                                call: Call<ErrorResponse>,
                                response: Response<ErrorResponse>
                            ) {
                                // Retrofit leaves the body null for non-2xx replies or an
                                // unparsable body, and that case is reported as
                                // CloudError.UNKNOWN.
                                val res: ErrorResponse? = response.body()
                                if (res != null) {
                                    // The server's own code is passed on for every parsed reply,
                                    // and a data refresh follows it.
                                    onCloudAPIError(res.error_code)
                                    forceUpdateData()
                                } else
                                    onCloudAPIError(CloudError.UNKNOWN.errorCode)
                            }

                            // Transport failures, such as no network, also map to UNKNOWN and
                            // trigger no refresh.
                            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                                onCloudAPIError(CloudError.UNKNOWN.errorCode)
                            }
                        })
                }
            }
            requireView().findViewById<ConstraintLayout>(R.id.button2).setOnClickListener {
                // The arm code chosen by the host becomes armCode in armTypeSelected.
                onRequestArmTypeBottomSheet() { armTypeSelected(it) }
            }
        }
    }

    /**
     * Arms all partitions with the given arm code after a PIN is obtained; it does nothing when
     * the fragment is not attached to an activity.
     */
    fun armTypeSelected(armCode: Int) {
        val activity = activity
        if (activity != null) {
            getPinCode() { pinCode ->
                CloudApiManager.getInstance(activity).zenleroAPI.satelArmDevice(
                    SatelArmDeviceRequest(hwid, armCode, pinCode, IntArray(partitionsCounter) { it + 1 }.toList()))
                    .enqueue(object : Callback<ErrorResponse> {
                        override fun onResponse(
                            call: Call<ErrorResponse>,
                            response: Response<ErrorResponse>
                        ) {
                            // Handled the same way as the disarm reply: parsed replies report
                            // their code and refresh, while a null body or a failure reports
                            // UNKNOWN.
                            val res: ErrorResponse? = response.body()
                            if (res != null) {
                                onCloudAPIError(res.error_code)
                                forceUpdateData()
                            } else
                                onCloudAPIError(CloudError.UNKNOWN.errorCode)
                        }

                        override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                            onCloudAPIError(CloudError.UNKNOWN.errorCode)
                        }
                    })
            }
        }
    }
}
