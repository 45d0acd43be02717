/*
 * Shows a Satel panel's zone list and lets the user isolate, bypass or un-bypass the selected
 * zones through the cloud API. Zones arrive through satelConfigUpdated and are kept in a local
 * list that survives instance-state saving. That list is pushed into a SatelZoneAdapter, which is
 * created in onViewCreated. Selecting zones shows two action buttons, and each button asks the
 * host for a PIN (and, for isolation, an isolation type) through callback properties before
 * sending a ZonesRequest with hwid and the selected zones. Every outcome goes to onCloudAPIError,
 * and forceUpdateData runs only when a response body arrives.
 */
package com.zenlero.cloudmanager.satelfragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudapi.json.SatelZone
import com.zenlero.cloudapi.json.ZonesRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.CloudSatelActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SatelZoneAdapter
import com.zenlero.cloudmanager.utils.setDialogWidth

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ZoneListSatelFragment : SatelAbstractFragment() {
    private val TAG = ZoneListSatelFragment::class.qualifiedName
    /**
     * Sent as-is in every ZonesRequest, so the host has to set it before any button is used;
     * otherwise requests carry 0.
     */
    var hwid: Long = 0

    var satelZoneAdapter: SatelZoneAdapter? = null
    var onCloudAPIError: (Int) -> Unit = {}
    var forceUpdateData: () -> Unit = {}
    /**
     * The host gets a continuation to call with the chosen isolation type; the fragment passes one
     * that forwards to isolationTypeSelected, so nothing happens until the host invokes it.
     */
    var onRequestIsolationTypeBottomSheet: ((Int) -> Unit) -> Unit = {}
    /**
     * The host gets a continuation to call with the entered PIN; no request is built or sent until
     * it is invoked, and the default lambda never invokes it.
     */
    var getPinCode: ((String) -> Unit) -> Unit = {}

    /**
     * Kept apart from the adapter because satelConfigUpdated can run before onViewCreated creates
     * the adapter; onStart and onViewStateRestored push this list in later.
     */
    private var zones: ArrayList<SatelZone> = ArrayList()
    private var currentDialog: Dialog? = null

    override fun satelConfigUpdated(satelConfig: SatelConfig) {
        zones = satelConfig.zones
        // Null before onViewCreated, in which case only the stored list changes.
        satelZoneAdapter?.setList(zones)
    }


    override fun onStart() {
        super.onStart()

        satelZoneAdapter?.setList(zones)
    }

    override fun onDestroy() {
        // Dismissing here keeps a still-open info dialog from outliving the fragment; the
        // reference is cleared so it is not reused.
        currentDialog?.dismiss()
        currentDialog = null
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.zone_list_satel_fragment, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Uses the same key that onViewStateRestored reads back.
        outState.putSerializable("satel_zone_list_saved_instance", zones)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.let {
            if (it.containsKey("satel_zone_list_saved_instance")) {
                // Replaces any zones set earlier; a null stored value falls back to an empty list.
                zones = it.getSerializable("satel_zone_list_saved_instance") as ArrayList<SatelZone>? ?: ArrayList()
            }
        }
        satelZoneAdapter?.setList(zones)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let { activity ->
            requireView().findViewById<RecyclerView>(R.id.zone_list).apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(activity)
                val adapter = SatelZoneAdapter(activity)
                // Runs on each selection change: both buttons are shown while at least one zone is
                // selected and hidden when none is.
                adapter.onCheckedChanged = {
                    if (adapter.getSelectedList().isEmpty()) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab_isolate).visibility = View.GONE
                        requireView().findViewById<FloatingActionButton>(R.id.fab_unbypass).visibility = View.GONE
                    } else {
                        requireView().findViewById<FloatingActionButton>(R.id.fab_isolate).visibility = View.VISIBLE
                        requireView().findViewById<FloatingActionButton>(R.id.fab_unbypass).visibility = View.VISIBLE
                    }
                }
                satelZoneAdapter = adapter
                requireView().findViewById<RecyclerView>(R.id.zone_list).adapter = satelZoneAdapter
            }

            requireView().findViewById<FloatingActionButton>(R.id.fab_unbypass).setOnClickListener {
                // The selection is read only when the PIN arrives, so it reflects whatever is
                // selected at that moment.
                getPinCode { pinCode ->
                    val readyToSendCloudRequest = CloudApiManager.getInstance(activity)
                        .zenleroAPI.unBypassZones(ZonesRequest(hwid, pinCode, satelZoneAdapter?.getSelectedList() ?: ArrayList()))
                    readyToSendCloudRequest.enqueue(object : Callback<ErrorResponse> {
                        override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse?>) {
                            // Any body, whatever its error_code, is reported and triggers a
                            // refresh; a null body, which Retrofit returns for non-2xx responses,
                            // reports UNKNOWN without refreshing.
                            response.body()?.let {
                                onCloudAPIError(it.error_code)
                                forceUpdateData()
                            } ?: onCloudAPIError(CloudError.UNKNOWN.errorCode)
                        }

                        override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                            onCloudAPIError(CloudError.UNKNOWN.errorCode)
                        }
                    })
                    // Cleared right after enqueueing rather than in the callback, so the selection
                    // is gone even if the request later fails.
                    satelZoneAdapter?.clearSelection()
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.fab_isolate).setOnClickListener {
                onRequestIsolationTypeBottomSheet { isolationType ->
                    isolationTypeSelected(isolationType)
                }
            }
        }
    }

    /**
     * If isolationType equals the ISOLATED type id, isolateZones is called; any other value, for
     * example a bypass choice, goes to bypassZones with the same request.
     */
    fun isolationTypeSelected(isolationType: Int) {
        activity?.let { activity ->
            getPinCode { pinCode ->
                val readyToSendCloudRequest =
                    if (isolationType == CloudSatelActivity.SatelIsolationType.ISOLATED.typeID) {
                        CloudApiManager.getInstance(activity)
                            .zenleroAPI.isolateZones(ZonesRequest(hwid, pinCode, satelZoneAdapter?.getSelectedList() ?: ArrayList()))
                    } else {
                        CloudApiManager.getInstance(activity)
                            .zenleroAPI.bypassZones(ZonesRequest(hwid, pinCode, satelZoneAdapter?.getSelectedList() ?: ArrayList()))
                    }

                // Handled the same way as the un-bypass call: a body is reported and refreshes,
                // while a null body or a failure reports UNKNOWN.
                readyToSendCloudRequest.enqueue(object : Callback<ErrorResponse> {
                    override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse?>) {
                        response.body()?.let {
                            onCloudAPIError(it.error_code)
                            forceUpdateData()
                        } ?: onCloudAPIError(CloudError.UNKNOWN.errorCode)
                    }

                    override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                        onCloudAPIError(CloudError.UNKNOWN.errorCode)
                    }
                })

                satelZoneAdapter?.clearSelection()
            }
        }
    }

    override fun setupActivity(act: CloudSatelActivity) {
        // Hides the activity's tab strip for this screen and wires the shared info button to this
        // fragment's dialog.
        act.findViewById<TabLayout>(R.id.events_tab_layout).visibility = View.GONE
        act.findViewById<AppCompatImageView>(R.id.info_button).visibility = View.VISIBLE
        act.findViewById<AppCompatImageView>(R.id.info_button).setOnClickListener { showInfoDialog(act) }
    }

    private fun showInfoDialog(act: CloudSatelActivity) {
        act.runOnUiThread {
            val dialog = Dialog(act)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val view = layoutInflater.inflate(R.layout.satel_zones_info_dialog, null)
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener { dialog.dismiss() }
            // Clears the reference on any dismissal, whether by the button or by the user, so
            // onDestroy only touches a dialog that is still showing.
            dialog.setOnDismissListener { currentDialog = null }
            dialog.setContentView(view)
            setDialogWidth(act, dialog, 320F)
            currentDialog = dialog
            dialog.show()
        }
    }
}
