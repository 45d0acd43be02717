/*
 * Lets the user switch cloud recording on or off for the cameras held by the host
 * CloudRecordingConfigActivity, pick HD or lower quality, and pick a storage plan with a seekbar
 * while the total price is shown. Each change is written back into the activity's shared fields
 * recordEnabled, selectedPlanID and nextEnabled, which the activity reads later. The seekbar
 * position is an index into currentOrderedPlanList, so updateSeekbar must rebuild that list before
 * updateControls reads it. With exactly one camera it also loads that camera's current plan and
 * its scheduled-recording preset from the cloud API. Going forward first checks the customer
 * balance and sends the user to PayBalanceActivity when it is short.
 */
package com.zenlero.cloudmanager.cloudrecordingfragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraIdRequest
import com.zenlero.cloudapi.json.EmptyRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetRecordingSchedulerPresetResponse
import com.zenlero.cloudapi.json.RecordingPlan
import com.zenlero.cloudapi.json.SetRecordingSchedulerPresetRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.CloudRecordingConfigActivity
import com.zenlero.cloudmanager.CloudRecordingScheduleSettingsActivity
import com.zenlero.cloudmanager.PayBalanceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.setDialogWidth

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CloudRecordingFragment: CloudRecordingAbstractFragment() {

    private val TAG = com.zenlero.cloudmanager.cloudrecordingfragments.CloudRecordingFragment::class.qualifiedName
    /**
     * The scheduled-recording warning dialog while it is open; its dismiss listener sets this back
     * to null.
     */
    var currentDialog: Dialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cloud_recording_config_fragment, container, false)
    }

    /**
     * Plans whose mainstream flag matches the HD switch, sorted by recorded days in ascending
     * order; rebuilt by updateSeekbar.
     */
    var currentOrderedPlanList: List<RecordingPlan> = ArrayList()
    /**
     * True when at least one available plan is not mainstream; only then may the HD row change
     * quality.
     */
    var hasLowQuality = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns without setting up the controls when no activity is attached.
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        initControls()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissing here also runs the dialog's dismiss listener, so clearing the field again
        // only makes sure it is null.
        if (currentDialog != null) {
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * Moving on is left to checkBalance, which calls ctx.next() itself when recording is off or
     * the balance covers the plan.
     */
    override fun onNext(): Boolean {
        checkBalance()
        return false
    }

    /**
     * Listeners are attached before the starting states are set, so setting the main switch can
     * run its listener and apply the matching enabled states and colours.
     */
    fun initControls() {
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        // Whenever the main switch changes, the quality switch, quality row and seekbar follow its
        // state and the labels are greyed out when it is off. recordEnabled and nextEnabled on the
        // activity are updated to match.
        requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isEnabled =
                requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked
            requireView().findViewById<ConstraintLayout>(R.id.hd_quality_block).isEnabled =
                requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked
            requireView().findViewById<SeekBar>(R.id.storage_capacity_seekbar).isEnabled =
                requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked
            val activeIconColor = ContextCompat.getColor(ctx, if (requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked) R.color.general_text_color_1 else R.color.general_text_color_1_disabled)
            val activeIconColor2 = ContextCompat.getColor(ctx, if (requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked) R.color.positive_balance_color else R.color.general_text_color_1_disabled)
            requireView().findViewById<TextView>(R.id.hd_quality_block_label)?.setTextColor(activeIconColor)
            requireView().findViewById<TextView>(R.id.price_block_label)?.setTextColor(activeIconColor)
            requireView().findViewById<TextView>(R.id.selected_cameras_block_label)?.setTextColor(activeIconColor)
            requireView().findViewById<TextView>(R.id.storage_capacity_block_label)?.setTextColor(activeIconColor)

            requireView().findViewById<TextView>(R.id.storage_capacity_text)?.setTextColor(activeIconColor)
            requireView().findViewById<TextView>(R.id.selected_cameras_text)?.setTextColor(activeIconColor)

            requireView().findViewById<AppCompatTextView>(R.id.payment_block_text)?.setTextColor(activeIconColor2)
            requireView().findViewById<FrameLayout>(R.id.payment_block)?.backgroundTintList = ColorStateList.valueOf(activeIconColor2)
            ctx.recordEnabled = requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked
            ctx.nextEnabled = checkIfNextEnabled()
        }
        // Clicking anywhere on the row flips the switch, and that runs the switch listener.
        requireView().findViewById<ConstraintLayout>(R.id.cloud_recording_switcher_block).setOnClickListener {
            requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked
        }

        // Without lower-quality plans the HD switch stays on, because only mainstream plans exist.
        // Each flip rebuilds the plan list and moves the seekbar back to the first plan.
        requireView().findViewById<ConstraintLayout>(R.id.hd_quality_block).setOnClickListener {
            if (hasLowQuality) {
                requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked
                updateSeekbar()
            }
        }
        requireView().findViewById<SeekBar>(R.id.storage_capacity_seekbar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            // Progress is used directly as an index into currentOrderedPlanList.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateControls(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked = true
        // For example, plans of 7 and 30 days that are all mainstream give false, and the HD row
        // stays fixed.
        hasLowQuality =  ctx.availablePlans.find { !it.recording_plan_mainstream} != null
        requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked = true
        requireView().findViewById<TextView>(R.id.selected_cameras_text).text = ctx.devList.size.toString()

        // The HD switch is on here, so the seekbar first lists only mainstream plans.
        updateSeekbar()
        // Only a single camera has one current plan to preset from and one camera id for the
        // schedule calls; with several cameras the defaults stay.
        if (ctx.devList.size == 1) {
            initValueFromCurrentPlan()
            initScheduleBlock()
        }

        if (AppSettings.getInstance(ctx).isCorporateUserAccount()) {
            // A touch listener that returns true takes every event, so the seekbar cannot be
            // dragged; the disabled rows ignore clicks.
            requireView().findViewById<SeekBar>(R.id.storage_capacity_seekbar).setOnTouchListener { v, event -> true }
            requireView().findViewById<ConstraintLayout>(R.id.cloud_recording_switcher_block).isEnabled = false
            requireView().findViewById<ConstraintLayout>(R.id.hd_quality_block).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.cameras_and_price_block).visibility = View.GONE
        }
    }

    /**
     * Example: HD plans of 30, 7 and 14 days become 7, 14, 30, so max is 2. Setting progress to 0
     * does not call onProgressChanged when the seekbar is already at 0, so updateControls(0) is
     * called directly to keep the text, price and selectedPlanID in step with the new list.
     */
    fun updateSeekbar() {
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        currentOrderedPlanList = ctx.availablePlans.filter {
            it.recording_plan_mainstream == requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked
        }.sortedBy {
            it.recording_plan_recorded_days
        }
        requireView().findViewById<SeekBar>(R.id.storage_capacity_seekbar).max = currentOrderedPlanList.size - 1
        requireView().findViewById<SeekBar>(R.id.storage_capacity_seekbar).progress = 0
        updateControls(0)
    }

    /**
     * Shows the plan's days and the total price for all selected cameras, then stores the plan as
     * the activity's selection.
     */
    fun updateControls(index: Int) {
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        val plan = currentOrderedPlanList[index]
        requireView().findViewById<TextView>(R.id.storage_capacity_text).text = plan.recording_plan_recorded_days.toString()
        // Example: 3 cameras and a price of 499 give 3.0 * 499 / 100 = 14.97, shown as "$14.97". A
        // price of 500 shows "$15.0" because the value is a Double.
        requireView().findViewById<AppCompatTextView>(R.id.payment_block_text).text =
            "$" + ctx.devList.size.toDouble() * plan.recording_plan_price / 100
        ctx.selectedPlanID = plan.recording_plan_id
        ctx.nextEnabled = checkIfNextEnabled()
    }

    /**
     * Uses the first current plan, since this runs only when there is one camera.
     */
    fun initValueFromCurrentPlan() {
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        if (ctx.currentPlans[0].camera_has_cloud_recording) {
            requireView().findViewById<SwitchCompat>(R.id.hd_quality_switcher).isChecked =
                ctx.currentPlans[0].recording_plan_mainstream
            // The HD switch has no listener of its own, so the list is rebuilt here before the
            // plan is looked up. Setting the progress then runs onProgressChanged, which selects
            // the camera's plan.
            updateSeekbar()
            val bar = requireView().findViewById<SeekBar>(R.id.storage_capacity_seekbar)
            bar.progress = currentOrderedPlanList.indexOfFirst {
                it.recording_plan_id == ctx.currentPlans[0].recording_plan_id
            }
        } else {
            // Turning the main switch off runs its listener, which disables the plan controls and
            // sets recordEnabled to false.
            requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked = false
        }
    }

    /**
     * Shows the scheduled-recording row for the single camera. A tap on the row does not change
     * the switch at once: it sends the opposite of its state to the server and flips the switch
     * only when error_code is 0. The switch is first set off and then set from the preset the
     * server returns.
     */
    fun initScheduleBlock() {
        val ctx = activity as CloudRecordingConfigActivity? ?: return

        requireView().findViewById<LinearLayout>(R.id.schedule_block_item).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.schedule_settings_block).setOnClickListener {
            openScheduleActivity()
        }
        // The settings row can be clicked only while scheduling is on, and its label and icon are
        // greyed out otherwise.
        requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).setOnCheckedChangeListener {
                _, _ ->
            val activeIconColor = ContextCompat.getColor(ctx,
                if (requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked) R.color.general_text_color_1
                else R.color.general_text_color_1_disabled)
            requireView().findViewById<TextView>(R.id.schedule_settings_label)?.setTextColor(activeIconColor)
            requireView().findViewById<ImageView>(R.id.schedule_settings_image).setColorFilter(activeIconColor)
            requireView().findViewById<ConstraintLayout>(R.id.schedule_settings_block).isEnabled =
                requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked
        }
        // Keeps the settings row disabled until the server preset arrives.
        requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked = false
        requireView().findViewById<ConstraintLayout>(R.id.schedule_block).setOnClickListener {
            CloudApiManager.getInstance(ctx).zenleroAPI.setRecordingSchedulerPreset(
                SetRecordingSchedulerPresetRequest(
                    ctx.cameraIds[0].toLong(),
                    !requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked
                )
            ).enqueue(object : Callback<ErrorResponse?> {
                override fun onResponse(call: Call<ErrorResponse?>, response: Response<ErrorResponse?>) {
                    val data = response.body()
                    // When the response has no body, such as an HTTP error, 408 is passed to
                    // showCloudError as the error code.
                    val code = data?.error_code ?: 408
                    ctx.runOnUiThread {
                        // The reply can come after the fragment's view is gone, and requireView()
                        // would then throw.
                        if (view == null) return@runOnUiThread
                        if (code == 0) {
                            requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked =
                                !requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked
                            if (requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked) {
                                // The warning is shown only when scheduling has just been switched
                                // on.
                                showScheduleDialog()
                            }
                        } else {
                            showCloudError(ctx, code)
                        }
                    }
                }
                override fun onFailure(call: Call<ErrorResponse?>, t: Throwable) {
                    ctx.runOnUiThread {
                        // A network failure is reported with the code -1.
                        showCloudError(ctx, -1)
                    }
                }
            })
        }
        // The switch is set to is_scheduled_recording, and a missing field counts as off.
        CloudApiManager.getInstance(ctx).zenleroAPI.getRecordingSchedulerPreset(
            CameraIdRequest(ctx.cameraIds[0].toLong())
        ).enqueue(object : Callback<GetRecordingSchedulerPresetResponse?> {
            override fun onResponse(call: Call<GetRecordingSchedulerPresetResponse?>, response: Response<GetRecordingSchedulerPresetResponse?>) {
                val data = response.body()
                val code = data?.error_code ?: 408
                ctx.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    if (code == 0) {
                        requireView().findViewById<SwitchCompat>(R.id.schedule_block_switcher).isChecked =
                            data?.is_scheduled_recording ?: false
                    } else {
                        showCloudError(ctx, code)
                    }
                }
            }
            override fun onFailure(call: Call<GetRecordingSchedulerPresetResponse?>, t: Throwable) {
                ctx.runOnUiThread {
                    showCloudError(ctx, -1)
                }
            }
        })
    }

    /**
     * With recording off, it moves on at once. Otherwise it fetches the balance synchronously on a
     * background thread. The cost is the camera count times the plan price. Example: 2 cameras at
     * 499 need 998; a balance of 700 is 298 short, so the result is set to 20 and payment opens
     * for 298.
     */
    fun checkBalance() {

        val ctx = activity as CloudRecordingConfigActivity? ?: return

        if (!ctx.recordEnabled) {
            ctx.next()
        } else {
            ctx.doAsync {
                try {
                    val balanceData = CloudApiManager.getInstance(ctx).zenleroAPI
                        .getCustomerBalance(EmptyRequest()).execute()
                    if (balanceData.isSuccessful) {
                        val body = balanceData.body()
                        if (body?.error_code == 0) {
                            val plan = ctx.availablePlans.find {
                                it.recording_plan_id == ctx.selectedPlanID
                            } ?: ctx.availablePlans[0]
                            val balance = body.data.total_amount
                            // The comparison and navigation run on the UI thread because they
                            // start activities.
                            ctx.runOnUiThread {
                                if (balance < ctx.devList.size * plan.recording_plan_price) {
                                    ctx.setResult(20)
                                    payBalance(ctx.devList.size * plan.recording_plan_price - balance)
                                } else {
                                    ctx.next()
                                }
                            }
                        } else {
                            ctx.showError(body?.error_code ?: -1)
                        }
                    } else {
                        ctx.showError(-1)
                    }
                } catch (e: Exception) {
                    ctx.showError(-1)
                }
            }
        }
    }

    /**
     * Opens the payment screen with the shortfall already filled in and the required-payment text
     * switched on.
     */
    fun payBalance(needMoney: Long) {

        val ctx = activity as CloudRecordingConfigActivity? ?: return

        val intent = Intent(ctx, PayBalanceActivity::class.java)
        intent.putExtra("initial_payment_value_intent_name", needMoney)
        intent.putExtra("show_required_payment_text_intent_name", true)
        startActivityForResult(intent, 1)
    }

    /**
     * Both the payment screen and the schedule screen use request code 1, so only the result code
     * decides the outcome. Codes 18 and 19 run the balance check again, which either moves on or
     * asks for payment again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 18 || resultCode == 19) {
            checkBalance()
        }
    }

    // Next is enabled only when the chosen settings differ from what the cameras already have.
    fun checkIfNextEnabled(): Boolean {
        // With no activity attached, Next stays disabled.
        val ctx = activity as CloudRecordingConfigActivity? ?: return false
        // Example: two cameras both recording on plan 5 with plan 5 selected give false. If one
        // camera has no recording or has another plan, the result is true.
        if (requireView().findViewById<SwitchCompat>(R.id.cloud_recording_switcher).isChecked && ctx.availablePlans.isNotEmpty()) {
            val plan = ctx.availablePlans.find {
                it.recording_plan_id == ctx.selectedPlanID
            } ?: ctx.availablePlans[0]
            ctx.currentPlans.find {
            !(it.camera_has_cloud_recording && it.recording_plan_id == plan.recording_plan_id)
            } ?: return false
        } else {
            // With recording switched off, or with no plans available, Next is enabled only if
            // some camera records now. An empty currentPlans list disables Next in both branches.
            ctx.currentPlans.find {
                it.camera_has_cloud_recording
            } ?: return false
        }

        return true
    }

    /**
     * Corporate accounts get no bottom control, which matches the locked plan controls.
     */
    override fun showBottomControl(ctx: Context): Boolean {
        return !AppSettings.getInstance(ctx).isCorporateUserAccount()
    }

    private fun openScheduleActivity() {
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        val intent = Intent(ctx, CloudRecordingScheduleSettingsActivity::class.java)
        intent.putExtra("cloud_camera_id_intent_name", ctx.cameraIds[0].toLong())
        // Uses request code 1 as the payment screen does, so its result also goes through
        // onActivityResult.
        startActivityForResult(intent, 1)
    }

    /**
     * Shows a one-button warning in the error colour and keeps it in currentDialog, so a
     * configuration change can dismiss it.
     */
    fun showScheduleDialog() {
        val ctx = activity as CloudRecordingConfigActivity? ?: return
        val ad = Dialog(ctx)
        val content: View = layoutInflater.inflate(R.layout.ok_dialog, null)

        content.findViewById<TextView>(R.id.message).setText(R.string.devices_settings_subscriptions_cloud_recording_scheduled_recording_warning)
        content.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)
        content.findViewById<TextView>(R.id.message).setTextColor(ContextCompat.getColor(ctx, R.color.error_color))
        content.findViewById<TextView>(R.id.title).setTextColor(ContextCompat.getColor(ctx, R.color.error_color))

        content.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener { v -> ad.dismiss() }

        ad.setContentView(content)
        ad.setOnDismissListener { dialog -> currentDialog = null }
        setDialogWidth(ctx, ad)
        ad.show()

        currentDialog = ad
    }
}
