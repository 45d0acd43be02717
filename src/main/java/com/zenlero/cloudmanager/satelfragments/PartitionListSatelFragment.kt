/*
 * Shows the alarm partitions from the latest SatelConfig in a selectable list and sends arm or
 * disarm requests for the selected partitions. The host feeds data through satelConfigUpdated and
 * supplies the callback fields: PIN entry, arm type choice, error reporting and data refresh. The
 * partitions list is the shared state: it is replaced on each config update, saved and restored
 * with the instance state, and pushed to the adapter whenever one exists. The adapter is created
 * only in onViewCreated, so earlier updates just store the list until onStart or
 * onViewStateRestored applies it. Arming runs fab_arm, then the arm type sheet, then
 * armTypeSelected, then the PIN, then the request; disarming skips the arm type step.
 */
package com.zenlero.cloudmanager.satelfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.SatelArmDeviceRequest
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudapi.json.SatelDisarmDeviceRequest
import com.zenlero.cloudapi.json.SatelPartition
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SatelPartitionAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

//region PartitionListSatelFragment

/**
 * Общий фрагмент, для разделов.
 */
class PartitionListSatelFragment : SatelAbstractFragment() {
    private val TAG = PartitionListSatelFragment::class.qualifiedName

    /**
     * The adapter receives this same list object. Each config update replaces the whole list
     * rather than merging into it.
     */
    private var partitions: ArrayList<SatelPartition> = arrayListOf()
    /**
     * Device id sent in both arm and disarm requests. It stays 0 until the host sets it.
     */
    var hwid: Long = 0

    /**
     * Receives the error_code of every response that has a body, or CloudError.UNKNOWN's code when
     * the body is missing or the call fails.
     */
    var onCloudAPIError: (code: Int) -> Unit = {}

    /**
     * Called only after a response that has a body, so failed calls trigger no refresh.
     */
    var forceUpdateData: () -> Unit = {}

    /**
     * The host shows its arm type choice and calls the given action with the chosen code. Here
     * that action is armTypeSelected.
     */
    var onRequestArmTypeBottomSheet: ((action: (Int) -> (Unit)) -> Unit) = {}

    /**
     * No request is sent until the host calls the given action with the PIN.
     */
    var getPinCode: ((action: (String) -> (Unit)) -> Unit) = {}

    /**
     * Null until onViewCreated, so every use is null-safe.
     */
    var satelPartitionAdapter: SatelPartitionAdapter? = null

    //region Основное состояние

    /**
     *  Пришли новые данные об охранной системе.
     *  Нужно распаковать их в наш список.
     */
    override fun satelConfigUpdated(satelConfig: SatelConfig) {
        partitions = satelConfig.partitions

        // If the view does not exist yet, the list is still stored and applied later in onStart.
        satelPartitionAdapter?.setList(partitions)
    }

    /**
     *  Вход в фрагмент, состояние записали и можно установки адаптеру.
     */
    override fun onStart() {
        super.onStart()

        satelPartitionAdapter?.setList(partitions)
    }

    /**
     * Создаем вьюху и возвращаем ее.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.partititon_list_satel_fragment, container, false)
    }

    /**
     * Необходимо сохранить список разделов
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onViewStateRestored.
        outState.putSerializable("satel_partition_list_saved_instance", partitions)
        super.onSaveInstanceState(outState)
    }

    /**
     * Восстановить список раззделов, если он раньше был сохранен
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // When the key is absent, the current list (for example, one from satelConfigUpdated) is
        // kept.
        if (savedInstanceState?.containsKey("satel_partition_list_saved_instance") == true) {
            partitions = savedInstanceState.getSerializable("satel_partition_list_saved_instance") as ArrayList<SatelPartition>? ?: arrayListOf()
        }

        satelPartitionAdapter?.setList(partitions)
    }

    //endregion

    //region UI

    /**
     * Создание основной вьюхи: настраиваем список разделов и кнопки постановки и снятия с охраны.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without an attached activity, no list or buttons are wired.
        activity?.let { activity ->
            requireView().findViewById<RecyclerView>(R.id.partition_list).let {
                it.setHasFixedSize(false)
                it.layoutManager = LinearLayoutManager(activity)

                val adapter = SatelPartitionAdapter(activity)

                // Both buttons are shown when at least one partition is selected and hidden when
                // none is. The callback argument is ignored.
                adapter.onCheckedChanged = { _ ->
                    if (adapter.getSelectedList().isEmpty()) {
                        requireView().findViewById<FloatingActionButton>(R.id.fab_arm).visibility = View.GONE
                        requireView().findViewById<FloatingActionButton>(R.id.fab_disarm).visibility = View.GONE
                    } else {
                        requireView().findViewById<FloatingActionButton>(R.id.fab_arm).visibility = View.VISIBLE
                        requireView().findViewById<FloatingActionButton>(R.id.fab_disarm).visibility = View.VISIBLE
                    }
                }

                satelPartitionAdapter = adapter

                requireView().findViewById<RecyclerView>(R.id.partition_list).adapter = satelPartitionAdapter
            }

            requireView().findViewById<FloatingActionButton>(R.id.fab_disarm).setOnClickListener {
                // The selected partitions are read when the PIN arrives, falling back to an empty
                // list when there is no adapter.
                getPinCode { pinCode ->
                    CloudApiManager.getInstance(activity).zenleroAPI.satelDisarmDevice(
                            SatelDisarmDeviceRequest(hwid, pinCode, satelPartitionAdapter?.getSelectedList() ?: arrayListOf()))
                            .enqueue(object : Callback<ErrorResponse> {
                                override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                                    // With Retrofit, non-2xx responses have a null body and fall
                                    // to the UNKNOWN branch.
                                    response.body()?.let {
                                        this@PartitionListSatelFragment.onCloudAPIError(it.error_code)

                                        forceUpdateData()

                                    } ?: this@PartitionListSatelFragment.onCloudAPIError(CloudError.UNKNOWN.errorCode)
                                }

                                override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                                    this@PartitionListSatelFragment.onCloudAPIError(CloudError.UNKNOWN.errorCode)
                                }
                            })

                    // The selection is cleared right after enqueuing, without waiting for the
                    // response.
                    satelPartitionAdapter?.clearSelection()
                }
            }

            // Arming needs an arm type first. The chosen code is forwarded unchanged to
            // armTypeSelected.
            requireView().findViewById<FloatingActionButton>(R.id.fab_arm).setOnClickListener {
                onRequestArmTypeBottomSheet { arm_code ->
                    armTypeSelected(arm_code)
                }
            }
        }
    }

    /**
     * Public, so the host can also start arming with a known arm_code. Response handling matches
     * the disarm flow.
     */
    fun armTypeSelected(arm_code: Int) {
        activity?.let { activity ->
            getPinCode { pinCode ->
                CloudApiManager.getInstance(activity).zenleroAPI.satelArmDevice(
                        SatelArmDeviceRequest(hwid, arm_code, pinCode, satelPartitionAdapter?.getSelectedList()
                                ?: arrayListOf()))
                        .enqueue(object : Callback<ErrorResponse> {
                            override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                                response.body()?.let {
                                    this@PartitionListSatelFragment.onCloudAPIError(it.error_code)

                                    forceUpdateData()

                                } ?: this@PartitionListSatelFragment.onCloudAPIError(CloudError.UNKNOWN.errorCode)
                            }

                            override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                                this@PartitionListSatelFragment.onCloudAPIError(CloudError.UNKNOWN.errorCode)
                            }
                        })

                // As with disarm, the selection is cleared as soon as the request is enqueued.
                satelPartitionAdapter?.clearSelection()
            }

        }
    }

    //endregion
}
//endregion
