/*
 * Cloud streaming setup screen for the devices held by a CloudStreamingConfigActivity, which owns
 * all shared state: availablePlans, currentPlans, devList, selectedPlanID, recordEnabled and
 * nextEnabled. The streaming and HD switches filter the available plans, and the
 * shortest-retention matching plan becomes the selection, with its total price shown. On next, the
 * fragment navigates itself instead of letting the caller do it. If streaming is on, it fetches
 * the balance in the background, then either opens the top-up screen for the shortfall or calls
 * activity.next(). A successful top-up result re-runs the balance check.
 */
package com.zenlero.cloudmanager.cloudstreamingfragments

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.EmptyRequest
import com.zenlero.cloudapi.json.StreamingPlan
import com.zenlero.cloudmanager.CloudStreamingConfigActivity
import com.zenlero.cloudmanager.PayBalanceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings
import org.jetbrains.anko.doAsync

class CloudStreamingFragment : CloudStreamingAbstractFragment() {
	private val TAG = CloudStreamingFragment::class.qualifiedName
	/**
	 * Set to true when any available plan has streaming_plan_mainstream false; only then can the
	 * HD row be toggled.
	 */
	var hasLowQuality = false

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.cloud_streaming_config_fragment, container, false)
	}

	/**
	 * Plans matching the HD switch, sorted ascending by streaming_plan_recorded_days;
	 * updateControls indexes into it.
	 */
	var currentOrderedPlanList: List<StreamingPlan> = ArrayList()

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Outside CloudStreamingConfigActivity no listeners or defaults are set up.
		activity as? CloudStreamingConfigActivity ?: return
		initControls()
	}

	/**
	 * Returns false because checkBalance itself either calls activity.next() or starts the top-up
	 * flow.
	 */
	override fun onNext(): Boolean {
		//go through nex steps according to current plans
		checkBalance()
		return false
	}

	fun initControls() {
		val activity = activity as? CloudStreamingConfigActivity ?: return

		// Fires on any change to the streaming switch, including the programmatic ones in
		// initControls and initValueFromCurrentPlan, and syncs enabling, colours, recordEnabled
		// and nextEnabled with it.
		requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher)
			.setOnCheckedChangeListener { button, state ->
				//enable or disable
				requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isEnabled =
					requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked
				requireView().findViewById<ConstraintLayout>(R.id.hd_quality_block).isEnabled =
					requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked

				// Labels use the normal text colour while streaming is on and the disabled colour
				// while it is off.
				val textColor = ContextCompat.getColor(
					activity,
					if (requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked) R.color.general_text_color_1 else R.color.general_text_color_1_disabled
				)
				// The payment amount and its background share the positive balance colour, or grey
				// out with the rest.
				val positiveTextColor = ContextCompat.getColor(
					activity,
					if (requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked) R.color.positive_balance_color else R.color.general_text_color_1_disabled
				)

				requireView().findViewById<TextView>(R.id.hd_quality_block_label)
					.setTextColor(textColor)
				requireView().findViewById<TextView>(R.id.price_block_label).setTextColor(textColor)
				requireView().findViewById<TextView>(R.id.selected_cameras_block_label)
					.setTextColor(textColor)
				requireView().findViewById<TextView>(R.id.selected_cameras_text)
					.setTextColor(textColor)
				requireView().findViewById<AppCompatTextView>(R.id.payment_block_text)
					.setTextColor(positiveTextColor)
				requireView().findViewById<FrameLayout>(R.id.payment_block).backgroundTintList =
					ColorStateList.valueOf(positiveTextColor)
				activity.recordEnabled = requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked
				activity.nextEnabled = checkIfNextEnabled()
			}
		// Clicking the whole row flips the switch, which in turn runs the checked-change listener
		// above.
		requireView().findViewById<ConstraintLayout>(R.id.cloud_streaming_switcher_block)
			.setOnClickListener {
				requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked =
					!requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked
			}
		requireView().findViewById<ConstraintLayout>(R.id.hd_quality_block).setOnClickListener {
			// Without a non-HD plan, HD stays on, because filtering on false would leave no plans
			// to select.
			if (hasLowQuality) {
				requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked =
					!requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked
				updateSeekbar()
			}
		}
		//by default set value to "on"
		requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked = true
		//check if a non-HD plan is available
		hasLowQuality =
			activity.availablePlans.find { !it.streaming_plan_mainstream } != null
		// HD starts on, so the first plan list holds mainstream plans only.
		requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked = true

		requireView().findViewById<TextView>(R.id.selected_cameras_text)
			.setText(activity.devList.size.toString())

		// Runs before initValueFromCurrentPlan so a plan is selected even when the device has no
		// current streaming.
		updateSeekbar()

		// Only a single device has one current plan that can seed the switches.
		if (activity.devList.size == 1) {
			initValueFromCurrentPlan()
		}
		// Corporate accounts see the values but cannot change either switch, and cameras and price
		// are hidden.
		if (AppSettings.getInstance(activity).isCorporateUserAccount()) {
			requireView().findViewById<ConstraintLayout>(R.id.cloud_streaming_switcher_block).isEnabled =
				false
			requireView().findViewById<ConstraintLayout>(R.id.hd_quality_block).isEnabled = false
			requireView().findViewById<LinearLayout>(R.id.cameras_and_price_block).visibility =
				View.GONE
		}
	}

	fun updateSeekbar() {
		val activity = activity as? CloudStreamingConfigActivity ?: return
		//here we have to filter plans by HD mainstream and sort by days
		currentOrderedPlanList = activity.availablePlans.filter {
			it.streaming_plan_mainstream == requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked
		}.sortedBy {
			it.streaming_plan_recorded_days
		}
		//update controls according to selection
		updateControls(0)
	}

	/**
	 * The index must fall within currentOrderedPlanList; updateSeekbar always passes 0, the
	 * shortest retention.
	 */
	fun updateControls(index: Int) {
		val activity = activity as? CloudStreamingConfigActivity ?: return

		// The total is the device count times the plan price divided by 100; 3 devices at 499 show
		// "$14.97".
		var currentPlan = currentOrderedPlanList.get(index)
		//select plan by sorted position on seekbar

		requireView().findViewById<AppCompatTextView>(R.id.payment_block_text).text =
			"$" + activity.devList.size.toDouble() * currentPlan.streaming_plan_price / 100
		// checkBalance and checkIfNextEnabled look this ID up in availablePlans.
		activity.selectedPlanID = currentPlan.streaming_plan_id
		activity.nextEnabled = checkIfNextEnabled()
	}

	/**
	 * Reads currentPlans[0], so at least one current plan is required; it is called only for a
	 * single device.
	 */
	fun initValueFromCurrentPlan() {
		val activity = activity as? CloudStreamingConfigActivity ?: return

		//check current plan
		val currentPlan = activity.currentPlans.get(0)
		//get current value from current plan (if it present)
		if (currentPlan.camera_has_cloud_streaming) {
			// Restores the HD choice, but updateSeekbar then picks the shortest plan of that
			// quality, not necessarily the device's current plan ID.
			requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked =
				currentPlan.streaming_plan_mainstream
			updateSeekbar()
		} else {
			//current plan has no cloud streaming - switch it off
			requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked =
				false
		}
	}

	fun checkBalance() {
		val activity = activity as? CloudStreamingConfigActivity ?: return

		if (activity.recordEnabled) {
			// The network call runs off the UI thread; the comparison and navigation go back to it
			// through runOnUiThread.
			activity.doAsync {
				try {
					val cloudApiResponse =
						CloudApiManager.getInstance(activity).zenleroAPI.getCustomerBalance(
							EmptyRequest()
						).execute()
					if (cloudApiResponse.isSuccessful) {
						val resp = cloudApiResponse.body()
						// Only a non-null body with error_code 0 counts as a valid balance.
						if (resp != null && resp.error_code == 0) {
							//check if money is enough for selected quality and selected days of recording
							//if not - show customer top up screen
							val currentPlan =
								activity.availablePlans
									.find { it.streaming_plan_id == activity.selectedPlanID }
									?: activity.availablePlans.get(0)

							//check balance
							var balance = resp.data.total_amount
							val plan = currentPlan
							activity.runOnUiThread {
								// For example, 2 devices at price 500 need 1000; with a balance of
								// 800 the top-up screen opens asking for 200.
								if (balance < (activity.devList.size * plan.streaming_plan_price)) {
									//goto top up
									activity.setResult(20)
									payBalance(
										(activity.devList.size * plan.streaming_plan_price
												- balance)
									)
								} else {
									//go to next
									activity.next()
								}
							}
						} else {
							//server returned an error
							activity.showError(if (resp != null) resp.error_code else -1)
						}
					} else {
						// -1 covers both HTTP failures and exceptions, while server errors pass
						// their own code.
						activity.showError(-1)
					}
				} catch (e: Exception) {
					activity.showError(-1)
				}
			}
		} else {
			// With streaming off, nothing needs paying, so the fragment advances at once.
			activity.next()
		}
	}

	fun payBalance(needMoney: Long) {
		val activity = activity as? CloudStreamingConfigActivity ?: return

		var intent = Intent(activity, PayBalanceActivity::class.java)
		intent.putExtra("initial_payment_value_intent_name", needMoney)
		intent.putExtra("show_required_payment_text_intent_name", true)
		// The result comes back to onActivityResult in this fragment.
		startActivityForResult(intent, 1)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// requestCode is not checked; only result codes 18 and 19 start a new balance check, and
		// any other result leaves the screen as it is.
		if (resultCode == 18 || resultCode == 19) {
			//payment success, now check balance again
			checkBalance()
		}
	}

	/**
	 * With streaming on and plans available, Next is enabled only if some current plan lacks
	 * streaming or uses a different plan ID, so reselecting every device's existing plan disables
	 * it. Otherwise, Next is enabled only if some device currently streams, meaning there is
	 * something to turn off.
	 */
	fun checkIfNextEnabled(): Boolean {
		val activity = activity as? CloudStreamingConfigActivity ?: return false

		//check if current switcher is "ON" or selected plan differ from any current plan
		if (requireView().findViewById<SwitchCompat>(R.id.cloud_streaming_switcher).isChecked && !activity.availablePlans.isEmpty()) {
			val currentPlan =
				activity.availablePlans
					.find { it.streaming_plan_id == activity.selectedPlanID }
					?: activity.availablePlans.get(0)

			val sameCurrentPlan = activity.currentPlans.find {
				(!it.camera_has_cloud_streaming
						|| it.streaming_plan_id != currentPlan.streaming_plan_id)
			}
			if (null == sameCurrentPlan) {
				return false
			}
		} else {
			//device has a plan active
			val hasCurrentPlan =
				activity.currentPlans.find { it.camera_has_cloud_streaming }
			if (null == hasCurrentPlan) {
				return false
			}
		}
		return true
	}

	/**
	 * Corporate accounts get no bottom controls.
	 */
	override fun showBottomControl(ctx: Context): Boolean {
		return !AppSettings.getInstance(ctx).isCorporateUserAccount()
	}
}
