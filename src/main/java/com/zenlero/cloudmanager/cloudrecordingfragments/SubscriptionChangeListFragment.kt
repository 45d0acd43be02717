/*
 * Lists, for each selected device channel, the subscription about to be added and the one it
 * currently has, reading all input from the hosting CloudRecordingConfigActivity. onViewCreated
 * picks the plan matching selectedPlanID and builds one new item per channel with that plan. It
 * adds one canceled item per channel whose current plan has cloud recording, then binds each list
 * to its own SubscriptionAdapter. Blocks are hidden when nothing is canceled or recording is off,
 * and the step shows an accept button under its own title.
 */
package com.zenlero.cloudmanager.cloudrecordingfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudmanager.CloudRecordingConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SubscriptionAdapter
import com.zenlero.cloudmanager.devicetree.CloudDevChannels

class SubscriptionChangeListFragment : CloudRecordingAbstractFragment() {
    private val TAG = SubscriptionChangeListFragment::class.qualifiedName
    /**
     * Both adapters are built in onViewCreated and stay null until then.
     */
    var newAdapter: SubscriptionAdapter? = null
    var canceledAdapter: SubscriptionAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.subscription_change_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be a CloudRecordingConfigActivity; any other activity makes the cast throw
        // ClassCastException.
        this.activity?.let { act ->
            (act as CloudRecordingConfigActivity).let { act ->
                val subscriptionNewList =
                    requireView().findViewById<RecyclerView>(R.id.new_subscription_list).apply {
                        // use a linear layout manager
                        setHasFixedSize(false)
                        layoutManager = LinearLayoutManager(act)
                    }

                val subscriptionCanceledList =
                    requireView().findViewById<RecyclerView>(R.id.canceled_subscription_list).apply {
                        // use a linear layout manager
                        setHasFixedSize(false)
                        layoutManager = LinearLayoutManager(act)
                    }

                // Falls back to the first available plan when selectedPlanID matches none; an
                // empty availablePlans list makes this index throw.
                val plan = act.availablePlans.firstOrNull {
                    it.recording_plan_id == act.selectedPlanID
                } ?: act.availablePlans[0]

                // Every channel in devList gets the same plan's mainstream and recorded-days
                // values, so rows differ only by name.
                var newSubs =
                    act.devList.map {
                        SubscriptionAdapter.SubscriptionAdapterItem(
                            getName(it),
                            plan.recording_plan_mainstream,
                            plan.recording_plan_recorded_days
                        )
                    }

                val canceledSubs = act.devList.map {
                    // The camera at the channel index must be a CameraCloud; its camera_id links
                    // the channel to its entry in currentPlans.
                    val cameraId = (it.dev.cameras[it.channel] as CameraCloud).camera_id
                    // Unmatched cameras borrow the first current plan, and an empty currentPlans
                    // list throws here.
                    val curSub = act.currentPlans.firstOrNull { it.camera_id == cameraId } ?: act.currentPlans[0]
                    // An empty name marks a channel without cloud recording, and the filter below
                    // drops those items, so only recording channels appear as canceled.
                    SubscriptionAdapter.SubscriptionAdapterItem(
                        if (curSub.camera_has_cloud_recording) getName(it) else ""/*Не выбранные*/,
                        curSub.recording_plan_mainstream,
                        curSub.recording_plan_recorded_days
                    )
                }.filter { it.cameraName != "" }

                newAdapter = SubscriptionAdapter(act, newSubs)
                canceledAdapter = SubscriptionAdapter(act, canceledSubs)

                requireView().findViewById<RecyclerView>(R.id.new_subscription_list).adapter = newAdapter
                requireView().findViewById<RecyclerView>(R.id.canceled_subscription_list).adapter = canceledAdapter

                // скрываем блок отменяемых подписок, если их нет
                if (canceledSubs.isEmpty()) {
                    // The shared divider is hidden by either condition, so it shows only when both
                    // blocks are visible.
                    requireView().findViewById<ConstraintLayout>(R.id.cancel_subscription_block).visibility =
                        View.GONE
                    requireView().findViewById<FrameLayout>(R.id.subs_type_divider).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.canceled_subscription_list).visibility = View.GONE
                }

                if (!act.recordEnabled) {
                    requireView().findViewById<ConstraintLayout>(R.id.new_subscription_block).visibility =
                        View.GONE
                    requireView().findViewById<FrameLayout>(R.id.subs_type_divider).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.new_subscription_list).visibility = View.GONE
                }
            }
        }
    }

    /**
     * For a device with channels == 1 the result is dev.name; otherwise, for name "Hall" and
     * camera name "Door", it returns "Hall / Door".
     */
    fun getName(cloudDevChannels: CloudDevChannels): String {
        /*
        Если у устройства 1 канал, то name это имя устройства
        Если у устройства много каналов, то name это "name / camera_name"
        */
        if (cloudDevChannels.dev.channels == 1) return cloudDevChannels.dev.name
        else return cloudDevChannels.dev.name + " / " + (cloudDevChannels.dev.cameras[cloudDevChannels.channel] as CameraCloud).camera_name
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.devices_settings_subscriptions_subscription_changes)
    }

    /**
     * Always allows moving on, the same as the base default.
     */
    override fun onNext(): Boolean {
        return true
    }

    override fun showAcceptButton(): Boolean {
        return true
    }
}
