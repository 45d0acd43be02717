/*
 * Turns splitter-layout gestures into calls on the hosting VideoStreamActivity and its devices.
 * Each handler reads and writes the activity's shared state directly: devInterfaces indexed by
 * child position, currentFragment.selectedChild, state, startChannel and currentItem. Selecting
 * and swiping change stream quality and switch between live and archive playback. Device
 * navigation pages through a device's channels in groups of currentChannelsPerScreen, then moves
 * to a neighbouring device in currentFolder and closes the old devices on a background thread.
 */
package com.zenlero.cloudmanager

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.AnimationDirection
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView

import org.jetbrains.anko.doAsync

class VideoStreamActivitySplitterListener(val activity: VideoStreamActivity): SplitterLayout.OnSplitterListener {

    override fun onPtzZoom(zoomout: Boolean, value: Int) {
        val childIndex = activity.currentFragment.selectedChild
        // A negative selectedChild means no single channel is selected, so the zoom is dropped; a
        // null device is skipped too.
        if (childIndex >= 0) {
            val vcr: IDevice? = activity.devInterfaces[childIndex] as IDevice?
            if (vcr != null) {
                vcr.doPtzZoom(zoomout, value)
            }
        }
    }

    override fun onPtzSwipe(angle: Double, distance: Double, speed: Double) {
        val childIndex = activity.currentFragment.selectedChild
        // Uses the same guard as zoom before passing on angle, distance and speed.
        if (childIndex >= 0) {
            val vcr: IDevice? = activity.devInterfaces[childIndex] as IDevice?
            if (vcr != null) {
                vcr.doPtz(angle, distance, speed)
            }
        }
    }

    override fun onSelectedItem(prevIndex: Int, index: Int, selected: Boolean) {
        // With only one device there is nothing to switch, so selection changes are ignored.
        if (activity.devInterfaces.size == 1) {
            return
        }

        activity.findViewById<TimeBarView>(R.id.timeBarView).resync()
        // Only a selected single channel may use the preferred high quality; deselecting forces
        // low quality.
        var pref: Boolean = AppSettings.getInstance(activity).preferHighQuality
        if (!selected){
            pref = false
        }
        // A selection made while the fragment has at most one child falls to the else branch, the
        // same as going back to the multi-channel view.
        if (selected && activity.currentFragment.childCount > 1) {
            activity.setTimelineButtonsEnabled(true)
            activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(false)
            if(activity.currentItem is CloudDeviceItem) {
                activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled = false
            }
            (activity.devInterfaces[index] as IDevice?)?.currentPlaybackType = activity.currentPlaybackState
            activity.cloudDevArchive.currentPlaybackType = activity.currentPlaybackState


            // Restarting only when the quality differs leaves a channel that is already at the
            // right quality playing without a break.
            if (((activity.devInterfaces[index] as IDevice?)?.getQuality() != pref)) {
                (activity.devInterfaces[index] as IDevice?)?.setQuality(pref)
                (activity.devInterfaces[index] as IDevice?)?.play()
            }

            activity.state = VideoStreamActivity.SplitterState.LIVE
            activity.currentFragment.aspectRatioW16H9 = activity.is16w9h()

        } else {
            activity.setTimelineButtonsEnabled(false)
            // The channel being left is restarted if it was playing archive or has the wrong
            // quality; stop before play makes it reopen at pref.
            if (((activity.devInterfaces[prevIndex] as IDevice?)?.isLive() == false)
                || ((activity.devInterfaces[prevIndex] as IDevice?)?.getQuality() != pref)) {
                (activity.devInterfaces[prevIndex] as IDevice?)?.setQuality(pref)
                (activity.devInterfaces[prevIndex] as IDevice?)?.stop()
                (activity.devInterfaces[prevIndex] as IDevice?)?.play()
            }
            (activity.devInterfaces[prevIndex] as IDevice?)?.exit_fisheye_mode()

            activity.cleanFishEyeType()
            activity.findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
            activity.findViewById<TimeBarView>(R.id.timeBarView).setNowPosition()

            // PTZ gestures stay off in the multi-channel view.
            activity.isPTZenabled = false

            activity.state = VideoStreamActivity.SplitterState.LIVE_MULTI
        }

        if (activity.isLandscapeMode) {
            activity.showLandscapeMenu()
        }
        activity.showFishEyeIfNeed()
        activity.showCloudPlaybackIfNeed()
    }

    override fun onSwipe(prevIndex: Int, index: Int) {
        // The !! throws if the devInterfaces entry of the channel being left is null.
        val c: Long = (activity.devInterfaces[prevIndex] as IDevice?)?.getCurrentTime()!!

        // Speed-up, intercom and sound are switched off before the channel changes.
        activity.speedUp(false)
        activity.switchIntercom(false)
        activity.switchSound(false)
        activity.findViewById<TimeBarView>(R.id.timeBarView).cleanMap()

        val pref: Boolean = AppSettings.getInstance(activity).preferHighQuality
        // In archive mode the channel being left drops to low quality, and archive playback runs
        // from c to c + 86400.
        if (activity.state == VideoStreamActivity.SplitterState.ARCHIVE) {
            (activity.devInterfaces[prevIndex] as IDevice?)?.play(false)


            activity.playArchive(c, c + 24*3600)

            activity.state = VideoStreamActivity.SplitterState.ARCHIVE
        } else {
            // In live mode the new channel goes to pref quality, and the channel being left drops
            // to low quality if it was high.
            activity.state = VideoStreamActivity.SplitterState.LIVE
            if ((activity.devInterfaces[index] as IDevice?)?.getQuality() != pref) {
                (activity.devInterfaces[index] as IDevice?)?.play(pref)
            }
            if ((activity.devInterfaces[prevIndex] as IDevice?)?.getQuality() == true) {
                (activity.devInterfaces[prevIndex] as IDevice?)?.play(false)
            }
        }

        // Archive data is reloaded for the new channel in both modes.
        activity.loadArchive()
    }

    override fun onTap() {
        if (activity.isLandscapeMode) {
            // In landscape, the first tap enters fullscreen and later taps toggle the controls;
            // any flags other than exactly FULLSCREEN count as not fullscreen.
            if(activity.window.decorView.systemUiVisibility != View.SYSTEM_UI_FLAG_FULLSCREEN) {
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                if (activity.findViewById<ConstraintLayout>(R.id.landscape_controls_block).visibility == View.VISIBLE) {
                    activity.hideLandscapeMenu()
                } else {
                    activity.showLandscapeMenu()
                }
            }
        }
    }

    override fun onNextDev() {
        activity.runOnUiThread {
            activity.findViewById<ConstraintLayout>(R.id.fisheye_controls).visibility = View.GONE
            // This pages backward: while startChannel is above zero it drops by one page, and only
            // on the first page does it move to the next device.
            if (activity.startChannel != 0) {
                activity.startChannel-=activity.currentChannelsPerScreen
                activity.setCurrentPageIndicator(activity.startChannel/activity.currentChannelsPerScreen)
                activity.initDeviceTimes(true, AnimationDirection.LEFT)
                if (activity.currentFragment.selectedChild != -1) {
                    activity.currentFragment.selectedChild = activity.devInterfaces.size - 1
                }
            } else {
                activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled = true
                // The !! throws if getNextDev returns null.
                activity.currentItem = activity.currentFolder.getNextDev(activity.devIndex)!!
                activity.devIndex = activity.currentFolder.getItemIndex(activity.currentItem)
                with(activity.currentItem){
                    if(this is DeviceItem){
                        // start on the last page of the device's channels
                        val firstChannel = if(channels > activity.currentChannelsPerScreen)
                            // With 4 per screen, 10 channels give 10/4*4 = 8; 8 channels divide
                            // evenly and give (2-1)*4 = 4; 3 channels give 0.
                            if(channels%activity.currentChannelsPerScreen == 0)
                                ((channels/activity.currentChannelsPerScreen)-1)*activity.currentChannelsPerScreen
                            else (channels/activity.currentChannelsPerScreen) * activity.currentChannelsPerScreen
                        else 0

                        activity.startChannel = firstChannel
                    }
                }

                activity.setPages(0)
                // Closing logs the devices out, which blocks, so it stays off the UI thread.
                doAsync {
                    activity.closeDevices()
                    // closeDevices finishes before initDeviceTimes starts, because both run in
                    // order in one background block.
                    activity.initDeviceTimes(false, AnimationDirection.LEFT)
                }
            }
            // update runs at once, without waiting for that background block.
            activity.currentFragment.update()
        }
    }

    override fun onPrevDev() {
        activity.runOnUiThread {
            activity.findViewById<ConstraintLayout>(R.id.fisheye_controls).visibility = View.GONE
            val curItem = activity.currentItem
            // With 10 channels, 4 per screen and startChannel 4, 8 < 10, so it pages to 8; from 8
            // it switches device, and so does any item that is not a DeviceItem.
            if (curItem is DeviceItem && activity.startChannel+activity.currentChannelsPerScreen < curItem.channels) {
                activity.startChannel+=activity.currentChannelsPerScreen
                activity.setCurrentPageIndicator(activity.startChannel/activity.currentChannelsPerScreen)
                activity.initDeviceTimes(true, AnimationDirection.RIGHT)
                activity.currentFragment.update()
            } else {
                // The previous device starts on its first page, unlike onNextDev, which starts on
                // the last one.
                activity.startChannel = 0

                activity.findViewById<TimeBarView>(R.id.timeBarView).isDisabled = true
                activity.currentItem = activity.currentFolder.getPrevDev(activity.devIndex)!!
                activity.devIndex = activity.currentFolder.getItemIndex(activity.currentItem)

                activity.setPages(0)
                doAsync {
                    activity.closeDevices()
                    activity.initDeviceTimes(false, AnimationDirection.RIGHT)
                }
                activity.currentFragment.update()
            }
        }

    }

}
