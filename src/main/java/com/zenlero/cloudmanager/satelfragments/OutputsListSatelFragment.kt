/*
 * Shows the outputs from a SatelConfig in a list and lets the user switch them through the cloud
 * API. The outputs list is the fragment's only data state. satelConfigUpdated replaces it and the
 * bundle saves and restores it, and each change is pushed into the adapter once one exists. The
 * host supplies behaviour through the function fields and must set hwid before a switch is sent. A
 * toggle first asks the host for a PIN, then posts the switch request and reports the outcome
 * through onCloudAPIError.
 */
package com.zenlero.cloudmanager.satelfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.OutputSwitchRequest
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudapi.json.SatelOutput
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SatelOutputAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OutputsListSatelFragment : SatelAbstractFragment() {

    /**
     * Hardware id sent with every switch request; it stays 0 unless the host assigns it.
     */
    var hwid : Long = 0
    var satelOutputAdapter: SatelOutputAdapter? = null
    private val TAG = OutputsListSatelFragment::class.qualifiedName

    /**
     * Host callbacks; each default does nothing, so an unassigned one silently drops its event.
     */
    var onCloudAPIError: (errorCode: Int) -> Unit = {}
    var forceUpdateData: () -> Unit = {}
    var onRequestArmTypeBottomSheet: ((Int) -> Unit) -> Unit = {}
    /**
     * Receives a continuation and must call it with the PIN for the switch request to go out; if
     * it never calls it, nothing is sent.
     */
    var getPinCode: ((String) -> Unit) -> Unit = {}

    private var outputs : ArrayList<SatelOutput> = ArrayList()

    override fun satelConfigUpdated(satelConfig: SatelConfig) {
        outputs = satelConfig.outputs
        // The adapter is null until onViewCreated, so earlier updates only store the list, and
        // onViewStateRestored and onStart push it later.
        satelOutputAdapter?.setList(outputs)
    }

    override fun onStart() {
        super.onStart()
        satelOutputAdapter?.setList(outputs)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.outputs_list_satel_fragment, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This key must match the one read back in onViewStateRestored.
        outState.putSerializable("satel_output_list_saved_instance", outputs)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Current outputs are kept unless a saved list is present
        if(savedInstanceState != null && savedInstanceState.containsKey("satel_output_list_saved_instance")) {
            // If the key is present but holds null, the list is reset to empty instead of keeping
            // the current one.
            outputs = savedInstanceState.getSerializable("satel_output_list_saved_instance") as ArrayList<SatelOutput>?
                ?: ArrayList()
        }
        satelOutputAdapter?.setList(outputs)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an attached activity no adapter is created, so toggles never fire and setList
        // calls have no effect.
        activity?.let { context ->
            requireView().findViewById<RecyclerView>(R.id.output_list).apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(context)
            }
            satelOutputAdapter = SatelOutputAdapter(context).apply {
                onChecked = { id, isChecked ->

                    getPinCode { pinCode ->
                        CloudApiManager.getInstance(context).zenleroAPI.outputSwitch(
                            OutputSwitchRequest(
                                hwid,
                                pinCode,
                                id
                            )
                        ).enqueue(object : Callback<ErrorResponse> {
                            override fun onResponse(
                                call: Call<ErrorResponse>,
                                response: Response<ErrorResponse>
                            ) {
                                // Retrofit fills body only for successful HTTP codes, so the
                                // body's error_code goes to the host followed by a refresh; any
                                // other status reports UNKNOWN without refreshing.
                                if (response.body() != null) {
                                    onCloudAPIError(response.body()!!.error_code)
                                    forceUpdateData()
                                } else
                                    onCloudAPIError(CloudError.UNKNOWN.errorCode)
                            }

                            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                                // Network or conversion failures also report UNKNOWN, and no
                                // refresh is forced.
                                onCloudAPIError(CloudError.UNKNOWN.errorCode)
                            }
                        })
                    }
                }
            }
            requireView().findViewById<RecyclerView>(R.id.output_list).adapter = satelOutputAdapter

        }
    }

}
