/*
 * Drives the video-stream screen. The state property resets archive selection and PTZ dialog
 * tracking when the splitter mode changes. onCreate attaches click handlers to the portrait and
 * landscape controls. Most handlers read currentFragment.selectedChild, look the device up in
 * devInterfaces and act only when that device implements the matching capability interface:
 * quality, record, sound, speed, microphone or fisheye. Playback handlers store mode, type and
 * speed, start playback or playbackYokoviz, then resync times through gmtDeltaChanged or
 * initDeviceTimes. Several buttons call performClick on another button instead of repeating its
 * logic, and showPopupMenu maps popup items to connection, fisheye, sharing and navigation
 * actions.
 */
package com.zenlero.cloudmanager

import android.content.DialogInterface
import android.content.res.Configuration
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.RightSwipeGestureListener
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

// Left out of the build: this repeats another version of VideoStreamActivity. Its onCreate wired the
// buttons to device types and state that this version has not (DeviceYokoviz, DeviceTelss,
// IConnectedDevice, IHave*, AppState, CuteDatePicker, updave_split, playbackYokoviz, mixer, ...), and
// its state setter used ArchiveListModel. VideoStreamActivity.kt keeps the rest of that onCreate and
// wires the buttons to this version's handlers (onZoomButtonClick, onRecClick, ...).
class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    /**
     * The screen starts in LIVE_MULTI. The setter ignores a write of the value already held, so
     * the resets below run only on a real change of mode.
     */
    var state: SplitterState = SplitterState.LIVE_MULTI
        set (value) {
                if (value != state) {
                    if (value == SplitterState.LIVE_MULTI) {
                        // Entering LIVE_MULTI clears the dialog marker only when it is PTZ_MANUAL;
                        // any other dialog type is left as it was.
                        if (currentDialogType == CurrentDialog.PTZ_MANUAL) {
                            currentDialogType = CurrentDialog.NONE
                        }
                    }
                    if (value == SplitterState.ARCHIVE) {
                        // Entering ARCHIVE resets both the archive filter and the archive
                        // selection; the !! throws a NullPointerException if the model has no
                        // filter. Every other new state clears only the selection, so a filter set
                        // earlier survives those changes.
                        ArchiveListModel.getInstance(baseContext).filter!!.reset()
                        ArchiveListModel.getInstance(baseContext).resetArchiveSelect()
                    } else {
                        ArchiveListModel.getInstance(baseContext).resetArchiveSelect()
                    }
                    // The backing field is written last, so while the resets run, state still
                    // reads as the old mode.
                    field = value
                }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        findViewById<AppCompatImageView>(R.id.zoom_button).setOnClickListener {
            // With no channel selected (-1) the zoom button only shows an info dialog asking the
            // user to pick a channel; with a channel selected this handler does nothing more.
            if (currentFragment.selectedChild == -1) {
                val builder = AlertDialog.Builder(this)

                builder.setTitle(getString(R.string.dialog_info))
                builder.setMessage(getString(R.string.choose_channel_for_zoom_msg))

                builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }

                val dialog = builder.create()
                dialog.show()
            }
        }
        findViewById<AppCompatImageView>(R.id.live_quality_button).setOnClickListener {
            // The icon's alpha doubles as the toggle state. From 1f a tap sets 0.5f, so
            // preferHighQuality and setLiveStreamQuality both receive true; the next tap restores
            // 1f and both receive false.
            it?.alpha = if (it?.alpha == 1f) {
                0.5f
            } else {
                1f
            }
            currentFragment.selectedChild.let { selected ->
                val dev = devInterfaces[selected]
                if (dev is IHaveHiQuality) {
                    // The choice is saved to settings as well as applied to the current device.
                    AppSettings.getInstance(this).preferHighQuality = it?.alpha == 0.5f
                    dev.setLiveStreamQuality(it?.alpha == 0.5f)
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.playback_type_button).setOnClickListener {
            currentFragment.selectedChild.let { selected ->
                val dev = devInterfaces[selected]
                // IHaveBackground -> quality LD/HD
                if (dev is IHaveBackground) {
                    // The value sent is computed before the alpha flips. At 1f the device gets
                    // true and the icon dims to 0.5f; at 0.5f it gets false and returns to 1f. So,
                    // as on the live quality button, a dimmed icon means true. Nothing changes
                    // unless hasMainStream() is true.
                    if (dev.hasMainStream()) {
                        dev.setPlaybackStreamQuality(it?.alpha != 0.5f)
                        it?.alpha = if (it?.alpha == 0.5f) 1f else 0.5f
                    }
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.channel_number_button).setOnClickListener {
            // Only these layout sizes are offered. Picking "9" stores 9 in
            // currentChannelsPerScreen and in the saved settings before the split is rebuilt, the
            // options menu is refreshed and the pager indicators are reset with -1.
            val channels = arrayOf("1", "2", "4", "6", "9", "16", "32")
            val builder = AlertDialog.Builder(it.context)
            builder.setTitle(resources.getString(R.string.Menu_Video_cameras_per_screen))
            builder.setItems(channels) { _, which ->
                currentChannelsPerScreen = channels[which].toInt()
                AppSettings.getInstance(this).camerasPerScreen = currentChannelsPerScreen
                updave_split()
                invalidateOptionsMenu()
                initPagerIndicators(-1)
            }
            builder.setNegativeButton("Cancel") {
                dialog, _ -> dialog.cancel()
            }
            builder.show()
        }
        findViewById<AppCompatImageView>(R.id.ptz_button).setOnClickListener {

            currentFragment.selectedChild.let { selected ->
                if (selected == -1) {
                    Toast.makeText(this, "Choose a camera to control", Toast.LENGTH_SHORT).show()
                } else {
                    devInterfaces[selected]?.run {
                        if (this is DeviceYokoviz) {
                            findViewById<ConstraintLayout>(R.id.video_stream_ptz).visibility = View.VISIBLE
                            val anim = android.view.animation.AlphaAnimation(0.0f, 1.0f)
                            anim.duration = 500
                            (findViewById<ConstraintLayout>(R.id.video_stream_ptz) as View).startAnimation(anim)
                        }
                    }
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.door_button).setOnClickListener {
            currentFragment.selectedChild.let { _ ->
            }
        }
        findViewById<AppCompatImageView>(R.id.landscape_calendar_button).setOnClickListener {
            // forward the click to the portrait calendar button
            findViewById<AppCompatImageView>(R.id.calendar_button).performClick()
        }
        findViewById<AppCompatImageView>(R.id.calendar_button).setOnClickListener {
            // On the main thread runOnUiThread runs its block at once, so the menu is pinned
            // visible before the picker opens.
            runOnUiThread {
                stayVisibleLandscapeMenu()
            }
            runOnUiThread {
                CuteDatePicker(this, object : CuteDatePicker.DatePickerCallback {
                    override fun onPass(date: String) {
                        // When a date is chosen, the stored resolution dialog is dropped, both
                        // playback type icons are hidden and playArchive receives the date string
                        // with every '/' replaced by '-'.
                        dialogPlayback = null
                        this@VideoStreamActivity.runOnUiThread {
                            findViewById<AppCompatImageView>(R.id.playback_type_button).visibility = View.GONE
                            findViewById<ImageView>(R.id.landscape_playback_type_icon).visibility = View.GONE
                            playArchive(date.replace("/", "-"))
                        }
                    }
                }).show()
            }
            // This runs as soon as the picker is shown, not after a date is chosen.
            updatePaingSpeedTime()
        }
        findViewById<ImageView>(R.id.landscape_3dots).setOnClickListener {

            // HD, LD and Dual are the default entries when nothing is selected or the selected
            // device fits neither condition. A qualifying device supplies its own resolution
            // names, and a null list becomes the single entry "???".
            var opt = arrayOf("HD", "LD", "Dual")

            if (currentFragment.selectedChild == -1) {
                opt = arrayOf("HD", "LD", "Dual")
            } else {
                val dev = devInterfaces[currentFragment.selectedChild]
                // The devices that qualify are IHaveMultiplePlay devices other than DeviceYokoviz,
                // and DeviceYokoviz devices whose hasSSRV() returns true.
                if ((dev is IHaveMultiplePlay && dev !is DeviceYokoviz) || (dev as? DeviceYokoviz)?.hasSSRV() == true)
                    opt = dev.getResolutions() ?: arrayOf("???")
            }

            val builder1 = AlertDialog.Builder(this)
            builder1.setItems(opt, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // Any pick dims the playback type icon; only the fallback branch below
                    // restores it to 1f.
                    findViewById<AppCompatImageView>(R.id.playback_type_button).alpha = 0.5f

                    // The selection is read again when an item is picked, so it is the current
                    // selection, not necessarily the one that built the list.
                    val dev = if (currentFragment.selectedChild == -1) null else devInterfaces[currentFragment.selectedChild]
                    dev?.run {
                        if (this is IHaveMultiplePlay && this !is DeviceYokoviz) {
                            playbackType = which
                            val type = dev?.getResolutions()?.get(playbackType)
                            // Picking a resolution whose name contains "Dual" locks the playback
                            // type; any other pick unlocks it.
                            lockPlaybackType = type?.contains("Dual") ?: false

                            updateLandscapePlaybackType(playbackType, currentPlaybackSpeed)

                            // The checks run in order, ignoring case. "HD" gives HD, "LD" gives LD
                            // and "Dual" alone gives HD. "Dual LD" matches the LD test first, so
                            // it gives LD. A name that matches none, such as "???", forces
                            // playbackType to 1 and LD.
                            currentPlaybackMode = if (type != null && type.contains("HD", true)) {
                                IConnectedDevice.VIDEOTYPE_HD
                            } else if (type != null && type.contains("LD", true)) {
                                IConnectedDevice.VIDEOTYPE_LD
                            } else if (type != null && type.contains(
                                    "Dual",
                                    true
                                )
                            ) {
                                IConnectedDevice.VIDEOTYPE_HD
                            } else {
                                playbackType = 1
                                IConnectedDevice.VIDEOTYPE_LD
                            }

                            // Only a DeviceTelss device starts playback here. All four branches
                            // call playback with the same arguments, so the mode chosen above
                            // alone decides the stream. With spaceEvery at 0, both panels animate
                            // back to translation 0 over 250 ms.
                            if (this is DeviceTelss) {

                                val spaceEvery = 0
                                findViewById<ConstraintLayout>(R.id.timeline_portrait_block).animate()
                                    .translationX(-spaceEvery.toFloat())
                                    .duration = 250
                                findViewById<ConstraintLayout>(R.id.landscape_left_controls).animate()
                                    .translationX(spaceEvery.toFloat())
                                    .duration = 250

                                if (type != null && type.contains("HD", true)) {
                                    playback(currentPlaybackMode, currentPlaybackSpeed)
                                } else if (type != null && type.contains("LD", true)) {
                                    playback(currentPlaybackMode, currentPlaybackSpeed)
                                } else if (type != null && type.contains(
                                        "Dual",
                                        true
                                    )
                                ) {
                                    playback(currentPlaybackMode, currentPlaybackSpeed)
                                } else {
                                    playback(currentPlaybackMode, currentPlaybackSpeed)
                                }
                            }
                            // gmtDeltaChanged runs for every device in this branch, even when no
                            // playback was started.
                            gmtDeltaChanged()
                        } else if (this is DeviceYokoviz && this.hasSSRV() == true) {

                            // On this path only names containing "HD" select HD; anything else,
                            // Dual included, selects LD. lockPlaybackType is left unchanged.
                            playbackType = which
                            val type = dev.getResolutions()?.get(playbackType)

                            updateLandscapePlaybackType(playbackType, currentPlaybackSpeed)

                            currentPlaybackMode = if (type != null && type.contains("HD", true)) {
                                IConnectedDevice.VIDEOTYPE_HD
                            } else {
                                IConnectedDevice.VIDEOTYPE_LD
                            }

                            val spaceEvery = 0
                            findViewById<ConstraintLayout>(R.id.timeline_portrait_block).animate()
                                .translationX(-spaceEvery.toFloat())
                                .duration = 250
                            findViewById<ConstraintLayout>(R.id.landscape_left_controls).animate()
                                .translationX(spaceEvery.toFloat())
                                .duration = 250

                            playbackYokoviz(currentPlaybackMode, currentPlaybackSpeed)
                            gmtDeltaChanged()
                        } else {
                            // A selected device that fits neither branch locks the playback type
                            // and restores the icon to full opacity.
                            lockPlaybackType = true
                            findViewById<AppCompatImageView>(R.id.playback_type_button).alpha = 1f
                        }

                    }
                    // The dialog reference is cleared after every pick, including when no device
                    // is selected.
                    dialogPlayback = null
                }
            })
            // The dialog is kept in dialogPlayback so that the item handler and the date callback
            // can clear it.
            dialogPlayback = builder1.create()
            dialogPlayback?.show()
        }
        findViewById<AppCompatImageView>(R.id.snapshot_button).setOnClickListener {
            currentFragment.selectedChild.let { selected ->
                val ci = currentFragment.getCameraItem(selected)
                val bmp = currentFragment.getSnapshot(selected)

                // When ci or its snapshot() value is null, the elvis yields true, so mkdirs is
                // skipped; the folder is created only when it is known to be missing.
                if (!(ci?.snapshot()?.exists() ?: true)) {
                    ci?.snapshot()?.mkdirs()
                }
                // The file name follows the pattern IMG_yyyy.MM.dd_HH.mm.ss.png, which sorts in
                // time order.
                val timeStmp = SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(System.currentTimeMillis())
                val snapshotPath = File(ci?.snapshot(), "IMG_$timeStmp.png")
                try {
                    // use closes the stream even if write throws. bmp is written as the raw bytes
                    // returned by getSnapshot.
                    FileOutputStream(snapshotPath).use { fos ->
                        fos.write(bmp)
                    }
                    // The media scanner is told about the new file. If the write throws, control
                    // jumps to the catch, so neither the scan nor updateSnapshots runs.
                    MediaScannerConnection.scanFile(this, arrayOf(snapshotPath.toString()), arrayOf(".png"),
                            object : MediaScannerConnection.OnScanCompletedListener {
                                override fun onScanCompleted(path: String, uri: Uri) {

                                }
                            })
                    currentFragment.updateSnapshots(selected)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.rec_button).setOnClickListener {
            runOnUiThread {
                stayVisibleLandscapeMenu()
            }
            currentFragment.selectedChild.let { selected ->
                val dev = devInterfaces[selected]

                if (dev is IHaveRecord) {
                    // The choice between the dialog and stopping is made from getSoundEnabled(),
                    // not from a recording flag. Sound off shows a confirmation dialog; sound on
                    // stops recording at once without asking.
                    val flag = dev.getSoundEnabled()

                    if (!flag) {

                        val simpleAlert: AlertDialog = AlertDialog.Builder(this).create()
                        simpleAlert.setTitle(getString(R.string.record))
                        var msg: String? = null

                        msg = getString(R.string.isRecord_alert)

                        if (msg != null) {
                            simpleAlert.setMessage(msg)
                        }

                        simpleAlert.setButton(
                            DialogInterface.BUTTON_POSITIVE,
                            getString(R.string.yes),
                            DialogInterface.OnClickListener { dialog, which ->
                                runOnUiThread {
                                    // flag is the value captured when the dialog was built, so the
                                    // branch is fixed at that moment rather than read again when
                                    // Yes is tapped.
                                    if (!flag) {
                                        (dev as? IHaveRecord)?.startRecording()
                                        (dev as? IHaveRecord)?.onRecord = {
                                            runOnUiThread {
                                                // onRecord is installed after startRecording is
                                                // called and refreshes the selected tile on the UI
                                                // thread each time the device invokes it.
                                                currentFragment.updateVideo(selected)
                                            }
                                        }
                                    } else {
                                        (dev as? IHaveRecord)?.stopRecording()
                                        currentFragment.updateVideo(selected)
                                    }
                                }
                            })

                        simpleAlert.setButton(
                            DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.no),
                            DialogInterface.OnClickListener { dialog, which ->

                            })

                        simpleAlert.show()
                    } else {
                        (dev as? IHaveRecord)?.stopRecording()
                        currentFragment.updateVideo(selected)
                    }
                }
            }
            // This runs on every tap, whether or not the selected device supports recording.
            prolongLandscapeMenu()
        }
        findViewById<AppCompatImageView>(R.id.sound_button).setOnClickListener {
            runOnUiThread {
                stayVisibleLandscapeMenu()
            }
            currentFragment.selectedChild.let { selected ->
                val dev = devInterfaces[selected]

                if (dev is IHaveSound) {
                    // flag is the sound state before the toggle. enableSound receives its
                    // opposite; the icon goes to 1f when sound was on and is now off, and to 0.5f
                    // when it was off and is now on. muteStr is used only in the log line.
                    val flag = dev.getSoundEnabled()
                    var muteStr = "Mute"

                    if (flag)
                        muteStr = "Unmute"

                    Log.i(
                        TAG,
                        "DN: " + dev?.deviceName + ", SE: " + dev.getSoundEnabled() + ", MS: " + muteStr
                    )

                    mixer.enableSound(dev, !(dev.getSoundEnabled()))
                    it?.alpha = if (flag) 1f else 0.5f

                    // The folder item whose root deviceData is this same device is found and
                    // posted to etc.handler with what = 1. ownerItem is null when no item matches,
                    // and is posted anyway.
                    val ownerItem = currentFolder.listItem?.getFirst { item -> item?.asRoot()?.deviceData == dev }

                    val message = Message.obtain()
                    message.obj = ownerItem
                    message.what = 1
                    etc.handler.sendMessage(message)
                    // Unlike the record button, the menu timer is extended here only for
                    // IHaveSound devices.
                    prolongLandscapeMenu()
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.play_button).setOnClickListener {
            currentFragment.selectedChild.let { selected ->
                runOnUiThread {
                    stayVisibleLandscapeMenu()
                }

                val dev = devInterfaces[selected]

                // A tag of 1 means paused; a null or 0 tag counts as playing, so the first tap
                // pauses. Both the portrait and landscape icons and the tag are updated together,
                // and only for IHaveSpeed devices.
                val isPaused = findViewById<ImageView>(R.id.play_button).tag == 1
                if (dev is IHaveSpeed) {
                    if (!isPaused) {
                        dev?.pause()
                        findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.ic_play_green)
                        findViewById<AppCompatImageView>(R.id.landscape_play_button)
                                .setImageResource(R.drawable.ic_play_landscape)
                        findViewById<ImageView>(R.id.play_button).tag = 1
                    } else {
                        dev?.play()
                        findViewById<AppCompatImageView>(R.id.play_button).setImageResource(R.drawable.ic_pause_green)
                        findViewById<AppCompatImageView>(R.id.landscape_play_button)
                                .setImageResource(R.drawable.ic_pause_landscape)
                        findViewById<ImageView>(R.id.play_button).tag = 0
                    }
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.mic_button).setOnClickListener {
            currentFragment.selectedChild.let { selected ->
                val dev = devInterfaces[selected]

                if (dev is IHaveMicrophone) {
                    // mouting is a single activity-wide flag. While a talk session is active,
                    // tapping the mic of a device whose microphone is off takes a snapshot instead
                    // of starting a second session.
                    if (!mouting || dev.getMicrophoneEnabled()) {
                        runOnUiThread {
                            stayVisibleLandscapeMenu()
                        }
                        if (!dev.getSoundEnabled()) {
                            // Sound is switched on first through the sound button's own listener,
                            // so its icon and the posted message stay consistent.
                            findViewById<AppCompatImageView>(R.id.sound_button).performClick()
                        }

                        if (dev.getMicrophoneEnabled()) {
                            (dev as? IHaveMicrophone)?.enableMicrophone(selected * currentChannelsPerScreen, false)
                            it?.alpha = 1f
                            mouting = false
                            runOnUiThread {
                                stayVisibleLandscapeMenu()
                            }
                        } else {
                            (dev as? IHaveMicrophone)?.enableMicrophone(selected * currentChannelsPerScreen, true)
                            it?.alpha = 0.5f
                            mouting = true

                            // For devices reporting hasVideo == 0, audio sending starts and
                            // initRecord gets AuBitRate, or 4096 when that is null.
                            if (dev.info.hasVideo == 0) {
                                dev.sendAudioStream(true)
                                dev.initRecord(dev.AuBitRate ?: 4096)
                            }
                            runOnUiThread {
                                stayVisibleLandscapeMenu()
                            }
                        }
                    } else {
                        findViewById<AppCompatImageView>(R.id.snapshot_button).performClick()
                    }
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.speed_button).setOnClickListener {
            // The work is done by the landscape speed menu's own listener, reached through
            // performClick.
            findViewById<ImageView>(R.id.landscape_speed_menu).performClick()
            runOnUiThread {
                stayVisibleLandscapeMenu()
            }
        }
        findViewById<View>(R.id.activity_notification).setOnClickListener {
            currentFragment.selectedChild.let { selected ->
                runOnUiThread {
                    // ARCHIVE refreshes device times with false and the remaining states other
                    // than LIVE use true. In LIVE, unless the selected slot is already playing an
                    // archive, the calendar listener opens the date picker; apply on the device
                    // only guards against null.
                    if (state == SplitterState.ARCHIVE) {
                        initDeviceTimes(false)
                    } else if (state == SplitterState.LIVE) {
                        if (!AppState.isArchivePlaybacking[selected]) {
                            devInterfaces[selected]?.apply {
                                findViewById<AppCompatImageView>(R.id.calendar_button).callOnClick()
                            }
                        }
                    } else {
                        initDeviceTimes(true)
                    }
                }
            }
        }
        findViewById<AppCompatImageView>(R.id.left_rewind).setOnClickListener {
            // This button toggles the AppState playback mode between LD and HD rather than
            // seeking; any other mode value is left as it is.
            when(AppState.currentPlaybackMode) {
                IConnectedDevice.VIDEOTYPE_LD -> AppState.currentPlaybackMode = IConnectedDevice.VIDEOTYPE_HD
                IConnectedDevice.VIDEOTYPE_HD -> AppState.currentPlaybackMode = IConnectedDevice.VIDEOTYPE_LD
            }

            AppState.getCurrentDevice()?.run {
                if (this is DeviceTelss) {
                    // A DeviceTelss device copies the new mode. For an IHaveMultiplePlay device
                    // with the type locked, LD maps to playbackType 1 and HD to 0; any other mode
                    // leaves the type unchanged.
                    currentPlaybackMode = AppState.currentPlaybackMode
                } else if (this is IHaveMultiplePlay) {
                    if (AppState.lockPlaybackType) {
                        when (currentPlaybackMode) {
                            IConnectedDevice.VIDEOTYPE_LD ->
                                AppState.playbackType = 1
                            IConnectedDevice.VIDEOTYPE_HD ->
                                AppState.playbackType = 0
                        }
                    }
                }
                // IHaveSpeed devices restart through playback and DeviceYokoviz through
                // playbackYokoviz; a device that is neither keeps its stream, but
                // initDeviceTimes(false) still runs.
                if (this is IHaveSpeed) {
                    playback(AppState.currentPlaybackMode, AppState.currentPlaybackSpeed)
                } else if (this is DeviceYokoviz) {
                    playbackYokoviz(AppState.currentPlaybackMode, AppState.currentPlaybackSpeed)
                }

                initDeviceTimes(false)
            }

            // The landscape labels are refreshed even when no current device exists.
            updateLandscapePlaybackType(AppState.getCurrentPlaybackType(), AppState.currentPlaybackSpeed)
        }
        findViewById<AppCompatImageView>(R.id.right_rewind).setOnClickListener {
            // This performs the same LD/HD toggle as left_rewind. The one difference is below:
            // with the type locked, a mode other than LD or HD sets playbackType to 1.
            when(AppState.currentPlaybackMode) {
                IConnectedDevice.VIDEOTYPE_LD -> AppState.currentPlaybackMode = IConnectedDevice.VIDEOTYPE_HD
                IConnectedDevice.VIDEOTYPE_HD -> AppState.currentPlaybackMode = IConnectedDevice.VIDEOTYPE_LD
            }

            AppState.getCurrentDevice()?.run {
                if (this is DeviceTelss) {
                    currentPlaybackMode = AppState.currentPlaybackMode
                } else if (this is IHaveMultiplePlay) {
                    if (AppState.lockPlaybackType) {
                        AppState.playbackType =
                            when (currentPlaybackMode) {
                                IConnectedDevice.VIDEOTYPE_LD ->
                                    1
                                IConnectedDevice.VIDEOTYPE_HD ->
                                    0
                                else -> 1
                            }
                    }
                }
                if (this is IHaveSpeed) {
                    playback(AppState.currentPlaybackMode, AppState.currentPlaybackSpeed)
                } else if (this is DeviceYokoviz) {
                    playbackYokoviz(AppState.currentPlaybackMode, AppState.currentPlaybackSpeed)
                }

                initDeviceTimes(false)
            }

            updateLandscapePlaybackType(AppState.getCurrentPlaybackType(), AppState.currentPlaybackSpeed)
        }
        findViewById<ImageView>(R.id.landscape_back).setOnClickListener {
            // Passing -1 clears the selection, leaving the single-camera landscape view.
            currentFragment.selectChild(-1)
        }
        findViewById<ConstraintLayout>(R.id.landscape_controls_block).setOnTouchListener { _, _ ->
            false
        }
        // The five fisheye buttons pass types 1 to 5. Each one schedules delayedFisheyeHide even
        // when there is no current device or it lacks fisheye support.
        findViewById<AppCompatImageView>(R.id.fisheye_type1).setOnClickListener {
            AppState.getCurrentDevice()?.run {
                if (this is IHaveFisheye) {
                    this.setFisheyeType(1)
                }
            }
            delayedFisheyeHide()
        }
        findViewById<AppCompatImageView>(R.id.fisheye_type2).setOnClickListener {
            AppState.getCurrentDevice()?.run {
                if (this is IHaveFisheye) {
                    this.setFisheyeType(2)
                }
            }
            delayedFisheyeHide()
        }
        findViewById<AppCompatImageView>(R.id.fisheye_type3).setOnClickListener {
            AppState.getCurrentDevice()?.run {
                if (this is IHaveFisheye) {
                    this.setFisheyeType(3)
                }
            }
            delayedFisheyeHide()
        }
        findViewById<AppCompatImageView>(R.id.fisheye_type4).setOnClickListener {
            AppState.getCurrentDevice()?.run {
                if (this is IHaveFisheye) {
                    this.setFisheyeType(4)
                }
            }
            delayedFisheyeHide()
        }
        findViewById<AppCompatImageView>(R.id.fisheye_type5).setOnClickListener {
            AppState.getCurrentDevice()?.run {
                if (this is IHaveFisheye) {
                    this.setFisheyeType(5)
                }
            }
            delayedFisheyeHide()
        }
        findViewById<AppCompatImageView>(R.id.snapshots_button).setOnClickListener {
            bottomsnapshotsMenu.show()
        }
    }

    // showPopupMenu's item handler of the other version (closeAllConnections, sendMessage, fullscreen, ...);
    // VideoStreamActivity.kt's showPopupMenu hands the items to showPopupMenuItemClick
    private fun showPopupMenu(v: View) {
        // Handled ids return true to consume the click, and any other id returns false so default
        // menu handling applies. close_all passes true and close_others passes false to the same
        // closeAllConnections call.
        popupMenu?.setOnMenuItemClickListener {
                item: MenuItem ->
                when(item.itemId) {
                    R.id.close_all -> {
                        closeAllConnections(true)
                        true
                    }
                    R.id.close_current -> {
                        closeConnection(currentFragment.selectedChild)
                        true
                    }
                    R.id.close_others -> {
                        closeAllConnections(false)
                        true
                    }
                    R.id.display_fisheye_mode -> {
                        // The check state flips and is saved to settings; then the surface is
                        // resized for the selected container, unmapFish runs and the fisheye menu
                        // is shown if needed, in that order.
                        val checked = item.isChecked
                        item.isChecked = !checked

                        val settings = AppSettings.getInstance(this)
                        settings.fisheyeMode = item.isChecked

                        val textureView = findViewById<SplitterLayout>(R.id.splitter)
                        this.changeSurfaceSize(getCurrentContainerSize(textureView.selectedChild))

                        unmapFish()

                        showFishEyeMenuIfNeed()

                        true
                    }
                    R.id.share_device -> {
                        shareDevice()
                        true
                    }
                    R.id.advanced_settings -> {
                        sendMessage("AdvancedSettings")
                        true
                    }
                    R.id.copy_stream -> {
                        copyStreamToDevice(currentFragment.selectedChild)
                        true
                    }
                    R.id.add_to_cloud -> {
                        // Inside the callback, when the splitter has no selection, currentItem
                        // falls back to rootItem before the ZENLERO_TREE_ADD constant is sent as a
                        // string message.
                        addCurrentDeviceToCloud{
                            val splitter = findViewById<SplitterLayout>(R.id.splitter)
                            if(splitter.selectedChild == -1)
                                currentItem = rootItem
                            sendMessage("$ZENLERO_TREE_ADD")
                        }
                        true
                    }
                    R.id.alarms -> {
                        sendMessage("Alarms")
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
    }
}
