/*
 * Builds the subscription-change summary step of the cloud streaming setup flow from state held by
 * the hosting CloudStreamingConfigActivity. In onViewCreated it reads the activity's device list,
 * selected plan and each camera's current plan. It turns these into two SubscriptionAdapter item
 * lists, one of subscriptions to add and one to cancel, and binds them to two RecyclerViews. A
 * section is hidden when its list is empty or recording is off. onNext and showAcceptButton answer
 * the flow's navigation queries.
 */
package com.zenlero.cloudmanager.cloudstreamingfragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.CloudStreamingConfigActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.adapters.SubscriptionAdapter
import com.zenlero.cloudmanager.devicetree.CloudDevChannels

class SubscriptionChangeListFragment: CloudStreamingAbstractFragment() {
    private val TAG = SubscriptionChangeListFragment::class.qualifiedName

    /**
     * Both adapters stay null until onViewCreated runs inside a CloudStreamingConfigActivity; they
     * back the new and canceled lists respectively.
     */
    var newAdapter: SubscriptionAdapter? = null
    var canceledAdapter: SubscriptionAdapter? = null

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.devices_settings_subscriptions_subscription_changes)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.subscription_change_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All data comes from the host activity; under any other host this returns early, leaving
        // both lists unbound and every block visible as inflated.
        val activity = getActivity() as CloudStreamingConfigActivity? ?: return

        val newSubscriptionsList = requireView().findViewById<RecyclerView>(R.id.new_subscription_list)
        newSubscriptionsList.setHasFixedSize(false)
        newSubscriptionsList.layoutManager = LinearLayoutManager(activity)

        val canceledSubscriptionsList = requireView().findViewById<RecyclerView>(R.id.canceled_subscription_list)
        canceledSubscriptionsList.setHasFixedSize(false)
        canceledSubscriptionsList.layoutManager = LinearLayoutManager(activity)

        // Takes the plan whose streaming_plan_id matches selectedPlanID, otherwise the first
        // available plan; every row in the new list shows that one plan's mainstream and
        // recorded-days values.
        val plan = activity.availablePlans.find { it.streaming_plan_id == activity.selectedPlanID } ?: activity.availablePlans[0]

        // One item per devList entry, in the same order, so the new list always has exactly as
        // many rows as devList.
        val newSubscriptions = activity.devList
            .map {
                SubscriptionAdapter.SubscriptionAdapterItem(
                    getName(it),
                    plan.streaming_plan_mainstream,
                    plan.streaming_plan_recorded_days
                )
            }

        // Cameras without cloud streaming get an empty name and are dropped from the canceled list
        val irrelevantPlans = activity.devList
            .map {
                // Each entry pairs a device with a channel index that selects the camera; its
                // camera_id picks the matching current plan, or the first current plan when none
                // matches.
                val cameraId = it.dev.cameras[it.channel].camera_id
                val currentPlan = activity.currentPlans.find { it.camera_id == cameraId } ?: activity.currentPlans[0]

                SubscriptionAdapter.SubscriptionAdapterItem(
                    if (currentPlan.camera_has_cloud_streaming) { getName(it) } else { "" },
                    currentPlan.streaming_plan_mainstream,
                    currentPlan.streaming_plan_recorded_days
                )
            }
             .filter { it.cameraName != "" }

        newAdapter = SubscriptionAdapter(activity, newSubscriptions)
        canceledAdapter = SubscriptionAdapter(activity, irrelevantPlans)

        requireView().findViewById<RecyclerView>(R.id.new_subscription_list).adapter = newAdapter
        requireView().findViewById<RecyclerView>(R.id.canceled_subscription_list).adapter = canceledAdapter

        // An empty canceled list hides its header block, the shared divider and the list itself.
        if (irrelevantPlans.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.cancel_subscription_block).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.subs_type_divider).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.canceled_subscription_list).visibility = View.GONE
        }

        // The divider is shared by both sections, so it stays visible only when neither this check
        // nor the empty-canceled check hides it.
        if (!activity.recordEnabled) {
            requireView().findViewById<ConstraintLayout>(R.id.new_subscription_block).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.subs_type_divider).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.new_subscription_list).visibility = View.GONE
        }
    }

    /**
     * A single-channel device uses its name alone; otherwise the channel's camera name is
     * appended, e.g. device "Gate" with 2 channels and camera "Left" on the selected channel gives
     * "Gate / Left".
     */
    fun getName(cloudDevChannels: CloudDevChannels): String {
        return if (cloudDevChannels.dev.channels == 1) cloudDevChannels.dev.name else
            cloudDevChannels.dev.name + " / " +
                    cloudDevChannels.dev.cameras[cloudDevChannels.channel].camera_name
    }

    /**
     * Returns true with no checks, so the flow can always move past this step.
     */
    override fun onNext(): Boolean {
        return true
    }

    override fun showAcceptButton(): Boolean {
        return true
    }
}
