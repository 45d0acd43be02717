package com.zenlero.cloudmanager

import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.adapters.PlaybackPreviewImageAdapter
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.PlaybackType
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.util.TimerTask

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    /**
     * applyState chooses which controls are enabled from this value. The state must be set before
     * applyState reads it.
     */
    enum class SplitterState { LIVE_MULTI, LIVE, ARCHIVE, DISABLED }

    internal lateinit var currentItem: TreeItem

    lateinit var currentFragment: SplitterFragment

    private var isInRecState: Boolean = false
    private var isSoundOn = false
    private var isIntercomOn = false
    private var isSpeedUp = false
    private var archiveLoaded = false

    lateinit var customTouchEvent: SplitterLayout.CustomTouchEvent
    lateinit var splitterListener: SplitterLayout.OnSplitterListener

    lateinit var localTimeGetter: TimeBarView.CurrentTimeGetter
        private set
    lateinit var cloudTimeGetter: TimeBarView.CurrentTimeGetter
        private set

    private lateinit var currentPlaybackState: PlaybackType
    var intentResultIsSet: Boolean = false
    private lateinit var pageIndicators: MutableList<ImageView>
    private lateinit var devInterfaces: MutableMap<Int, IDevice>
    private lateinit var state: SplitterState
    var playbackPreviewImageAdapter: PlaybackPreviewImageAdapter? = null
    var notificationHideoutTimer: TimerTask? = null

    var isLandscapeMode = false
    var landscapeHideoutTimer: TimerTask? = null

    // Enables or disables the playback controls for the current splitter state,
    // then applies the restrictions of the selected device's SDK.
    private fun applyState(isIntercomPlaying: Boolean, isTuyaPlaying: Boolean, isVirtualEnvelope: Boolean) {
        when (state) {
            SplitterState.LIVE_MULTI -> {
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = false
                // The multi view always resets the playback type, so LIVE later pushes
                // REGULAR_AND_MOTION until it is changed again.
                currentPlaybackState = PlaybackType.REGULAR_AND_MOTION
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.live_quality_button).setImageResource(R.drawable.hd1)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.live_quality_button).isSelected = false
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                // The flag is cleared before stopRec, so the recording stops only once even if
                // this state is applied again.
                if (isInRecState) {
                    isInRecState = false
                    stopRec()
                }
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected = false

                if (isSoundOn) {
                    switchSound(false)
                }
                if (isIntercomOn) {
                    switchIntercom(false)
                }
                if (isSpeedUp) {
                    speedUp(false)
                }
                // The pages block follows the first page indicator, so it shows only when that
                // indicator is visible. pageIndicators must hold at least one view here.
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = pageIndicators.get(0).visibility
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
                // Leaving for the multi view forgets the archive, so the next LIVE or ARCHIVE
                // clears the time bar before loading.
                archiveLoaded = false
                hideSnapshotBar()
                showSnapshotsButton(false)
                playbackPreviewImageAdapter?.clear()
                // Panes in the multi view are kept at 16:9.
                currentFragment.setAspectRatioW16H9(true)
            }
            SplitterState.LIVE -> {
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.live_quality_button).setImageResource(R.drawable.hd1)
                // Quality cannot be switched while intercom or Tuya playback is active.
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = !(isIntercomPlaying || isTuyaPlaying)
                // Virtual envelopes and Tuya always show high quality. Other devices show the
                // saved preference.
                findViewById<AppCompatImageView>(R.id.live_quality_button).isSelected = (
                        if(isVirtualEnvelope || isTuyaPlaying)
                            true
                        else
                            AppSettings.getInstance(this).preferHighQuality)
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = true
                // PTZ is off for virtual envelopes and Tuya playback. The SDK overrides below may
                // disable it further.
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = !isVirtualEnvelope && !isTuyaPlaying
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = !isVirtualEnvelope
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                // Sound is marked off by resetting the flag and the button. switchSound is not
                // called here.
                isSoundOn = false
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected = false
                // Speed change is available only in archive, so it is turned off on the way back
                // to live.
                if (isSpeedUp) {
                    speedUp(false)
                }
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = View.GONE
                showCloudPlaybackIfNeed()
                val selectedChild = currentFragment.selectedChild
                // A negative selectedChild means no pane is selected, so the playback type is not
                // pushed and no archive is loaded.
                if (selectedChild >= 0) {
                    devInterfaces.get(selectedChild)?.setCurrentPlaybackType(currentPlaybackState)
                    cloudDevArchive.setCurrentPlaybackType(currentPlaybackState)
                    // The time bar is wiped only before the first archive load. Once archiveLoaded
                    // is set, existing marks stay while loadArchive refreshes them.
                    if (!archiveLoaded) findViewById<TimeBarView>(R.id.timeBarView).cleanMap()
                    loadArchive(false)
                }
                setIntercomModeIfNeed()
                enableSoundIfNeeded()
                showBatteryIndicatorIfNeeded()
            }
            SplitterState.ARCHIVE -> {
                // In archive the quality button becomes a back-to-live button. It is blocked only
                // during intercom.
                findViewById<AppCompatImageView>(R.id.live_quality_button).setImageResource(R.drawable.backtolive1)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = !(isIntercomPlaying)
                findViewById<AppCompatImageView>(R.id.live_quality_button).isSelected = false
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                isSoundOn = false
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = true
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = true
                if (isInRecState) {
                    isInRecState = false
                    stopRec()
                }
                findViewById<AppCompatImageView>(R.id.rec_button).isSelected = false
                // The microphone is disabled in archive, so any running intercom is stopped first.
                if (isIntercomOn) {
                    switchIntercom(false)
                }
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = View.GONE
                showCloudPlaybackIfNeed()
                if (!archiveLoaded) findViewById<TimeBarView>(R.id.timeBarView).cleanMap()
                loadArchive(false)
            }
            SplitterState.DISABLED -> {
                findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.channel_number_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.snapshot_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.play_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.landscape_calendar_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.zoom_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.live_quality_button).isEnabled = false
                findViewById<AppCompatImageView>(R.id.sound_button).isSelected = false
                // While hover_view is visible, the rec button is kept enabled and selected even in
                // this state. Every other control is off.
                if (findViewById<View>(R.id.hover_view).visibility == View.VISIBLE) {
                    findViewById<AppCompatImageView>(R.id.rec_button).isSelected = true
                    findViewById<AppCompatImageView>(R.id.rec_button).isEnabled = true
                }
                findViewById<ConstraintLayout>(R.id.pages_block).visibility = View.GONE
                findViewById<RecyclerView>(R.id.playback_preview_list).visibility = View.GONE
            }
        }
        // These SDK overrides run after the state block so that they take precedence over it. Any
        // exception is swallowed, ending the remaining overrides without notice. Examples are an
        // unset currentItem or an entry 0 that is not a DeviceTuya.
        try {
            val item = currentItem
            if (item is DeviceItem) {
                if (item.sdkType == SdkType.RS.type) {
                    // The fisheye check always reads the entry under key 0, not the selected
                    // child.
                    val deviceRS = devInterfaces.get(0)
                    if (deviceRS != null && deviceRS.is_fisheye_enabled()) {
                        findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                    }
                }
                // WIFIKIT devices lose PTZ, sound, microphone, play and speed in every state.
                if (item.sdkType == SdkType.WIFIKIT.type) {
                    findViewById<AppCompatImageView>(R.id.ptz_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.sound_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.play_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                }
                // Tuya never allows speed change or playback type selection, whatever the state
                // enabled.
                if (item.sdkType == SdkType.TUYA.type) {
                    findViewById<AppCompatImageView>(R.id.speed_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.playback_type_button).isEnabled = false
                    findViewById<AppCompatImageView>(R.id.playback_type_button).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.channel_number_button).visibility = View.GONE
                    // For Tuya the entry under key 0 is cast to DeviceTuya. With at least one
                    // channel, the channel button replaces the playback type button, which becomes
                    // INVISIBLE and so keeps its layout space.
                    if ((devInterfaces.get(0) as DeviceTuya).channelsCount > 0) {
                        findViewById<AppCompatImageView>(R.id.playback_type_button).visibility = View.INVISIBLE
                        findViewById<AppCompatImageView>(R.id.channel_number_button).visibility = View.VISIBLE
                    }
                }
                // ZENO devices never enable the microphone.
                if (item.sdkType == SdkType.ZENO.type) {
                    findViewById<AppCompatImageView>(R.id.mic_button).isEnabled = false
                }
            }
        } catch (e: Exception) {}
    }

}
