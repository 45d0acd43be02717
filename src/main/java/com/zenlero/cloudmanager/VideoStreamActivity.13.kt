package com.zenlero.cloudmanager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.format.DateFormat
import android.view.View
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.utils.TimeTextWatcher
import com.zenlero.cloudmanager.utils.setTintColorListCompat
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL
    }

    private var currentDialogType: CurrentDialog =
        CurrentDialog.NONE

    private var currentDialog: Dialog? = null

    private val LANDSCAPE_MENU_HIDEOUT_TIMEOUT: Int

    private var landscapeHideoutTimer: TimerTask? = null
    private var notificationHideoutTimer: TimerTask? = null
    private var isLandscapeMode = false

    private var currentTime: Long = 0

    /**
     * Any non-null dialog is recorded as PTZ_MANUAL. The previous dialog is dismissed before it is
     * replaced.
     */
    fun setCurrentDialog(value: Dialog?) {
        currentDialogType = if(value == null) CurrentDialog.NONE
        else CurrentDialog.PTZ_MANUAL
        currentDialog?.dismiss()
        currentDialog = value
    }

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    private var state: SplitterState? = null

    fun calendarClicked() {
        // Floors currentTime to the start of its UTC day. For example, 90,000,000 ms becomes
        // 86,400,000. If no date is picked, this stays the day used by the OK button.
        var timeOffsetMs: Long = (this.currentTime / 1000 / 60 / 60 / 24 ) * (1000 * 60 * 60 * 24);

        setCurrentDialog(Dialog(this))
        val calendarLayout = this.layoutInflater.inflate(R.layout.custom_calendar, null)

        /* Time */
        val timeEditText: AppCompatEditText = calendarLayout.findViewById(R.id.time_text)
        timeEditText.addTextChangedListener(TimeTextWatcher(timeEditText))

        /* Date */
        val calendar: CalendarView = calendarLayout.findViewById(R.id.calendar_view)
        Calendar.getInstance().timeInMillis = this.currentTime
        calendar.setDate(this.currentTime, false, false)
        calendar.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val c = Calendar.getInstance()
            c.timeInMillis = this.currentTime
            // Sets year, month and day at once. The time of day is kept from currentTime, but the
            // flooring below drops it anyway.
            c[year, month] = dayOfMonth

            val r = c.timeInMillis

            // time offset to current date
            val offset = r - r % (1000 * 60 * 60 * 24);

            timeOffsetMs = offset;
        }


        // DateFormat formats in the device zone, so the field shows currentTime's local hour and
        // minute.
        timeEditText.setText(DateFormat.format("HH:mm", Date(this.currentTime)))

        // Cancels the hide timer so the landscape menu stays up while the dialog is open.
        stayVisibleLandscapeMenu()

        // After dismissal in landscape, fullscreen is restored and the hide countdown restarts.
        currentDialog?.setOnDismissListener {
            currentDialogType = CurrentDialog.NONE
            setCurrentDialog(null)
            if(isLandscapeMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                prolongLandscapeMenu()
            }
        }

        val positiveButton = calendarLayout.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
        positiveButton.setOnClickListener {
            // Any failure here, such as text that does not parse, is swallowed. The dialog then
            // stays open and the position is unchanged.
            try {
                val c = Calendar.getInstance()
                // The device zone offset, including daylight saving, is subtracted so that the
                // HH:mm typed in local time becomes a UTC instant. For example, at +3h with day
                // start 0 and "10:00", the result is 36,000,000 - 10,800,000 = 25,200,000 ms,
                // which is a position of 25,200 s.
                val offset = c[Calendar.ZONE_OFFSET].toLong() + c[Calendar.DST_OFFSET].toLong()

                val sdf = SimpleDateFormat("HH:mm")
                // Parsing in UTC makes "10:00" yield exactly 36,000,000 ms, a pure time of day
                // that does not depend on the device zone.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val timeOfDay: Long = sdf.parse(timeEditText.text.toString()).time

                // TimeBarView position is in seconds, while everything summed here is in
                // milliseconds.
                this.findViewById<TimeBarView>(R.id.timeBarView).position = (timeOffsetMs + timeOfDay - offset) / 1000
                currentDialog?.dismiss()
            }catch(e: Exception){}
        }

        val negativeButton = calendarLayout.findViewById<View>(R.id.negative_btn)
        negativeButton.setOnClickListener {
            currentDialog?.dismiss()
        }


        currentDialog?.setContentView(calendarLayout)
        currentDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        currentDialog?.show()
        currentDialogType = CurrentDialog.PTZ_MANUAL
    }

    fun prolongLandscapeMenu(){
        val that = this
        this.runOnUiThread {
            // Only restarts the hide timer when the menu is already shown. A hidden menu is left
            // hidden.
            if (isLandscapeMode && findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility == View.VISIBLE) {
                landscapeHideoutTimer?.cancel()
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.VISIBLE
                landscapeHideoutTimer = that.getHideoutTimer()
            }
        }
    }

    fun stayVisibleLandscapeMenu(){
        if(isLandscapeMode) {
            this.runOnUiThread {
                landscapeHideoutTimer?.cancel()
                // The compact layout has no bottom row. It is used for LIVE_MULTI, and for
                // DISABLED when the time bar is not in progress-bar mode.
                if (state == SplitterState.LIVE_MULTI ||
                    (state == SplitterState.DISABLED && !findViewById<TimeBarView>(R.id.timeBarView).progressBarMode)
                ) {
                    findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility =
                        View.GONE
                    findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(
                        R.drawable.video_landscape_controls_background2
                    )
                }else{
                    findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(
                        R.drawable.video_landscape_controls_background
                    )
                }
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).alpha = 1.0f
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.VISIBLE
            }

        }
    }

    fun hideLandscapeMenu(){
        // In progress-bar mode the landscape menu is never faded out. Timer expiry does nothing.
        if(findViewById<TimeBarView>(R.id.timeBarView).progressBarMode) return
        val that = this
        this.runOnUiThread {
            landscapeHideoutTimer?.cancel()
            // Alpha is reset first so the 500 ms fade always starts from fully opaque, even if a
            // fade-in was interrupted.
            findViewById<ConstraintLayout>(R.id.landscape_controls_block).alpha = 1.0f
            findViewById<ConstraintLayout>(R.id.landscape_controls_block).animate()
                .alpha((0.0).toFloat()).setDuration(500).setListener(HideLandscapeMenuListener(that))
        }
    }

    fun showLandscapeMenu(){
        val that = this
        this.runOnUiThread {
            if(state == SplitterState.LIVE_MULTI ||
                (state == SplitterState.DISABLED && !findViewById<TimeBarView>(R.id.timeBarView).progressBarMode)
            ){
                findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(R.drawable.video_landscape_controls_background2)
            }else{
                findViewById<ConstraintLayout>(R.id.landscape_controls_bottom).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).setBackgroundResource(R.drawable.video_landscape_controls_background)
            }
            if(findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility == View.VISIBLE){
                prolongLandscapeMenu()
            }else{
                landscapeHideoutTimer?.cancel()
                landscapeHideoutTimer = that.getHideoutTimer()

                findViewById<ConstraintLayout>(R.id.landscape_controls_block).alpha = 0.0f
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.VISIBLE
                // ViewPropertyAnimator keeps its last listener. Without clearing it, a leftover
                // HideLandscapeMenuListener would set the block GONE at the end of this fade-in.
                findViewById<ConstraintLayout>(R.id.landscape_controls_block).animate().alpha((1.0).toFloat()).setDuration(500).setListener(null)
            }
        }

    }

    fun getHideoutTimer(): TimerTask {
        val that = this
        // Each call creates its own non-daemon Timer thread. The task fires off the UI thread, so
        // the hide is posted back to it.
        val task: TimerTask = Timer("hideoutLandscapeMenu", false).schedule(LANDSCAPE_MENU_HIDEOUT_TIMEOUT.toLong()) {
            runOnUiThread(HideoutTimerRunnable(that))
        }
        return task
    }

    fun showNotification(msg: String, successCallback: () -> Unit = {}) {
        val that = this
        this.runOnUiThread {
            notificationHideoutTimer?.cancel()

            if(findViewById<View>(R.id.activity_notification).visibility != View.VISIBLE) {
                findViewById<View>(R.id.activity_notification).visibility = View.INVISIBLE
                // Offsets the banner by its own height before it becomes visible, so it slides up
                // into place over 300 ms.
                findViewById<View>(R.id.activity_notification).translationY = findViewById<View>(R.id.activity_notification).height.toFloat()
                findViewById<View>(R.id.activity_notification).visibility = View.VISIBLE
                findViewById<View>(R.id.activity_notification).animate()
                    .translationY(0F)
                    .setListener(null)
                    .setDuration(300)
                    .start()

                // The click callback is bound only when the banner first appears. Messages shown
                // while it is already visible keep the earlier callback.
                findViewById<View>(R.id.activity_notification)
                    .setOnClickListener{
                        successCallback()
                    }
            }

            findViewById<View>(R.id.activity_notification).findViewById<TextView>(R.id.msg).text = msg

            // The previous hide task is cancelled above, so the banner stays for a full timeout
            // after the latest message.
            val task: TimerTask = NotificationHideoutTask(that)
            Timer("hideoutNotification", false).schedule(task, LANDSCAPE_MENU_HIDEOUT_TIMEOUT.toLong())
            notificationHideoutTimer = task
        }
    }

    /**
     * Buttons get a state list tint, while page indicators get a single flat color for the
     * orientation.
     */
    fun setOrientationIcons(isPortrait: Boolean) {
        val colors: ColorStateList?
        val color: Int

        if(isPortrait) {
            colors = ContextCompat.getColorStateList(this, R.color.drawable_states_color)
            color = ContextCompat.getColor(this, R.color.image_button_portrait_color)
        } else {
            colors = ContextCompat.getColorStateList(this, R.color.drawable_states_landscape_color)
            color = ContextCompat.getColor(this, R.color.image_button_landscape_color)
        }

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.snapshot_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.rec_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.ptz_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.sound_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.mic_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.play_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.speed_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.playback_type_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.channel_number_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.zoom_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.live_quality_button),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.left_rewind),
            colors
        )

        setTintColorListCompat(
            findViewById<AppCompatImageView>(R.id.right_rewind),
            colors
        )

        findViewById<ImageView>(R.id.indicator_page_1).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_2).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_3).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_4).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_5).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_6).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_7).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_8).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_9).setColorFilter(color)
        findViewById<ImageView>(R.id.indicator_page_10).setColorFilter(color)
    }

    fun askUserWifiKitChannels() {
        val activity = this
        this.runOnUiThread {
            AlertDialog.Builder(activity).setMessage("Переключать сплиттер на каналы WiFiKit?")
                .setPositiveButton("OK", { dialog, which ->
                    dialog.dismiss();
                })
                .setNegativeButton("Отмена", { dialog, which ->
                    dialog.dismiss();
                })
                .show()
        }
    }
}

class HideoutTimerRunnable(private var activity: VideoStreamActivity): Runnable {
    override fun run() {
        this@HideoutTimerRunnable.activity.hideLandscapeMenu()
    }
}

// Hides the landscape controls once their fade-out animation has finished
class HideLandscapeMenuListener(private var activity: VideoStreamActivity): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility = View.GONE
    }
}

// Hides the notification banner when its display time runs out
class NotificationHideoutTask(private var activity: VideoStreamActivity): TimerTask() {
    override fun run() {
        // TimerTask runs on the Timer thread, and views may only be changed on the UI thread.
        activity.runOnUiThread {
            activity.findViewById<View>(R.id.activity_notification).visibility = View.GONE
        }
    }
}
