/*
 * Shows six on/off video settings for one analog channel of a device and writes changes back
 * through the host activity's devInterface. onViewCreated registers a settings listener, hides the
 * content, selects the first analog channel and requests its settings. The reply arrives in
 * onVideoSettings, which fills the switches, enables the rows and attaches clickListener. Timeouts
 * and failures show an error view whose retry button re-reads the settings. mVideoSettings holds
 * the last received settings object: taps change its fields in place and send the whole object
 * back, and the spinner switches channel and re-reads.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.IDevice

/**
 * Works only inside AdvancedDeviceSettingsActivity, whose devInterface, analogChannels and
 * currentDev it reads; when the fragment is detached, each entry point returns early or sends
 * nothing.
 */
class AdvancedDeviceSettingsVideoParamMenuFragment : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsVideoParamMenuFragment::class.qualifiedName

    /**
     * Null until the first onVideoSettings reply; afterwards it is the object each tap edits and
     * resends, so fields not touched by the user keep the values last read from the device.
     */
    private var mVideoSettings:IDevice.VideoSettings? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.advanced_device_settings_video_param_menu_fragmnet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A detached fragment has no activity, so setup stops here; a host of any other type would
        // throw ClassCastException on this cast.
        val act = this.activity as AdvancedDeviceSettingsActivity? ?: return

        // Every device reply for this screen comes through this listener; the callbacks that touch
        // views post their work with runOnUiThread.
        act.devInterface?.setSettingsListener(object:IDevice.SettingsListener{
            override fun onTimeout() {
                act.runOnUiThread(Runnable{
                    showError(true)
                })
            }

            override fun onFailed() {
                act.runOnUiThread(Runnable{
                    showError(true)
                })
            }

            // A success report starts a fresh read, so the switches are redrawn from the device's
            // values rather than from local state.
            override fun onSuccess() {
                getVideoSettings()
            }

            override fun onVideoSettings(videoSettings: IDevice.VideoSettings) {
                act.runOnUiThread(Runnable{
                    // A reply can arrive after the view is destroyed; it is then dropped, and
                    // mVideoSettings is left unchanged as well.
                    if (this@AdvancedDeviceSettingsVideoParamMenuFragment.view == null) return@Runnable
                    requireView().findViewById<LinearLayout>(R.id.content_view).visibility = View.VISIBLE

                    // Re-enables the rows that the channel spinner disabled while it waited for
                    // this reply.
                    requireView().findViewById<RelativeLayout>(R.id.blc_mode_menu).isEnabled = true
                    requireView().findViewById<RelativeLayout>(R.id.white_balance_menu).isEnabled = true
                    requireView().findViewById<RelativeLayout>(R.id.day_night_color_menu).isEnabled = true
                    requireView().findViewById<RelativeLayout>(R.id.ircut_swap_menu).isEnabled = true
                    requireView().findViewById<RelativeLayout>(R.id.picture_flip_menu).isEnabled = true
                    requireView().findViewById<RelativeLayout>(R.id.picture_mirror_menu).isEnabled = true

                    requireView().findViewById<SwitchCompat>(R.id.blc_mode_switcher).isChecked = videoSettings.blcMode
                    requireView().findViewById<SwitchCompat>(R.id.white_balance_switcher).isChecked = videoSettings.whiteBalance
                    requireView().findViewById<SwitchCompat>(R.id.day_night_color_switcher).isChecked = videoSettings.dayNightColor
                    requireView().findViewById<SwitchCompat>(R.id.ircut_swap_switcher).isChecked = videoSettings.ircutSwap
                    requireView().findViewById<SwitchCompat>(R.id.picture_flip_switcher).isChecked = videoSettings.pictureFlip
                    requireView().findViewById<SwitchCompat>(R.id.picture_mirror_switcher).isChecked = videoSettings.pictureMirror

                    // Stored before the click listeners are attached, so a tap never sees a null
                    // settings object.
                    mVideoSettings = videoSettings

                    // Attached again on every reply; setOnClickListener replaces the previous
                    // listener, so taps do not stack up.
                    requireView().findViewById<RelativeLayout>(R.id.blc_mode_menu).setOnClickListener(clickListener)
                    requireView().findViewById<RelativeLayout>(R.id.white_balance_menu).setOnClickListener(clickListener)
                    requireView().findViewById<RelativeLayout>(R.id.day_night_color_menu).setOnClickListener(clickListener)
                    requireView().findViewById<RelativeLayout>(R.id.ircut_swap_menu).setOnClickListener(clickListener)
                    requireView().findViewById<RelativeLayout>(R.id.picture_flip_menu).setOnClickListener(clickListener)
                    requireView().findViewById<RelativeLayout>(R.id.picture_mirror_menu).setOnClickListener(clickListener)
                })
            }
        })

        // Hides both the error and the content, so the screen stays blank until the first reply or
        // error.
        showError(false)
        // initChannel selects the first analog channel before the read, so the first values shown
        // match the spinner's first entry.
        getVideoSettings(true)

        // Channels are shown to the user numbered from 1
        val adapter = ArrayAdapter<Int>(act, R.layout.simple_spinner_item, act.analogChannels.map{it+1})
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)

        this.requireView().findViewById<AppCompatSpinner>(R.id.channel_list).adapter = adapter
        this.requireView().findViewById<AppCompatSpinner>(R.id.channel_list).onItemSelectedListener =
            object:AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // The rows stay disabled until onVideoSettings delivers values for the newly
                    // selected channel. The analog channel at the spinner position is requested.
                    requireView().findViewById<RelativeLayout>(R.id.blc_mode_menu).isEnabled = false
                    requireView().findViewById<RelativeLayout>(R.id.white_balance_menu).isEnabled = false
                    requireView().findViewById<RelativeLayout>(R.id.day_night_color_menu).isEnabled = false
                    requireView().findViewById<RelativeLayout>(R.id.ircut_swap_menu).isEnabled = false
                    requireView().findViewById<RelativeLayout>(R.id.picture_flip_menu).isEnabled = false
                    requireView().findViewById<RelativeLayout>(R.id.picture_mirror_menu).isEnabled = false
                    // The adapter was built from analogChannels in the same order, so the position
                    // indexes it directly: with [0, 2], position 1 selects channel 2.
                    act.devInterface?.setChannel(act.analogChannels[position])
                    getVideoSettings()
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }

        // With one channel or fewer the picker is hidden, and the channel chosen during setup
        // stays in use.
        if (act.currentDev.channels <= 1)
            requireView().findViewById<LinearLayout>(R.id.channel_block).visibility = View.GONE

        // Retry re-reads without initChannel, so the channel picked last in the spinner is kept.
        requireView().findViewById<Button>(R.id.retry_button).setOnClickListener{
            showError(false)
            getVideoSettings()
        }
    }

    /**
     * Returns early when the view is gone, since it is called from device callbacks that may
     * arrive after the view is destroyed. Either branch hides the content; only onVideoSettings
     * makes it visible again.
     */
    fun showError(isError:Boolean) {
        if (view == null) return
        if (isError){
            requireView().findViewById<TextView>(R.id.error_text)?.setText(R.string.devices_settings_config_read_config_error)
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.GONE
        } else {
            // Content stays hidden until the video settings arrive
            requireView().findViewById<ConstraintLayout>(R.id.error_view)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.content_view)?.visibility = View.GONE

        }
    }

    /**
     * Returns nothing itself; the result arrives later through the listener's onVideoSettings or
     * its failure callbacks. With initChannel and no analog channels, channel 0 is used.
     */
    fun getVideoSettings(initChannel:Boolean = false){
        val act = this.activity as AdvancedDeviceSettingsActivity? ?: return
        if (initChannel){
            if (act.analogChannels.size > 0)
                act.devInterface?.setChannel(act.analogChannels[0])
            else
                act.devInterface?.setChannel(0)
        }
        act.devInterface?.getVideoSettings()
    }

    /**
     * Always returns false, whatever the state of the switches.
     */
    override fun onNext(): Boolean {
        return false
    }

    /**
     * The when matches the tapped row against the six row views; View does not override equals, so
     * this is an identity match. Each branch flips the row's switch and copies its new state into
     * mVideoSettings. For example, with blcMode true, a tap on the BLC row sets it to false and
     * sends the settings with every other field as last received.
     */
    val clickListener:(View)->Unit = { v ->
        val act = this.activity as AdvancedDeviceSettingsActivity?

        when(v){
            requireView().findViewById<RelativeLayout>(R.id.blc_mode_menu) ->{
                requireView().findViewById<SwitchCompat>(R.id.blc_mode_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.blc_mode_switcher).isChecked
                mVideoSettings?.blcMode = requireView().findViewById<SwitchCompat>(R.id.blc_mode_switcher).isChecked
            }
            requireView().findViewById<RelativeLayout>(R.id.white_balance_menu) ->{
                requireView().findViewById<SwitchCompat>(R.id.white_balance_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.white_balance_switcher).isChecked
                mVideoSettings?.whiteBalance = requireView().findViewById<SwitchCompat>(R.id.white_balance_switcher).isChecked
            }
            requireView().findViewById<RelativeLayout>(R.id.day_night_color_menu) ->{
                requireView().findViewById<SwitchCompat>(R.id.day_night_color_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.day_night_color_switcher).isChecked
                mVideoSettings?.dayNightColor = requireView().findViewById<SwitchCompat>(R.id.day_night_color_switcher).isChecked
            }
            requireView().findViewById<RelativeLayout>(R.id.ircut_swap_menu) ->{
                requireView().findViewById<SwitchCompat>(R.id.ircut_swap_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.ircut_swap_switcher).isChecked
                mVideoSettings?.ircutSwap = requireView().findViewById<SwitchCompat>(R.id.ircut_swap_switcher).isChecked
            }
            requireView().findViewById<RelativeLayout>(R.id.picture_flip_menu) ->{
                requireView().findViewById<SwitchCompat>(R.id.picture_flip_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.picture_flip_switcher).isChecked
                mVideoSettings?.pictureFlip = requireView().findViewById<SwitchCompat>(R.id.picture_flip_switcher).isChecked
                // This branch also copies the mirror switch's current state, which the tap itself
                // does not change.
                mVideoSettings?.pictureMirror = requireView().findViewById<SwitchCompat>(R.id.picture_mirror_switcher).isChecked
            }
            requireView().findViewById<RelativeLayout>(R.id.picture_mirror_menu) ->{
                requireView().findViewById<SwitchCompat>(R.id.picture_mirror_switcher).isChecked = !requireView().findViewById<SwitchCompat>(R.id.picture_mirror_switcher).isChecked
                mVideoSettings?.pictureMirror = requireView().findViewById<SwitchCompat>(R.id.picture_mirror_switcher).isChecked
            }
        }

        mVideoSettings?.let{
            // The whole object is sent on each tap, not just the changed field; with no activity
            // attached, nothing is sent.
            act?.devInterface?.setVideoSettings(it)
        }
    }
}
