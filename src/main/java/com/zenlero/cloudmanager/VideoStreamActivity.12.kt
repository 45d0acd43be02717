package com.zenlero.cloudmanager

import android.app.Dialog
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.isPointInView
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import java.text.SimpleDateFormat
import java.util.Date

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    val TAG = VideoStreamActivity::class.qualifiedName
    var currentDialog: Dialog? = null
    var currentDialogType = CurrentDialog.NONE

    lateinit var currentItem: TreeItem
    private var gestureDetector: GestureDetector? = null
    private var gestureDetectorTap: GestureDetector? = null
    private var isLandscapeMode = false
    private val devices: MutableList<DeviceItem> = mutableListOf()
    private var currentTime: Long = 0
    private lateinit var currentFragment: SplitterFragment

    lateinit var pageIndicators: List<ImageView>

    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL,
    }

    /**
     * For view items (ViewItem, CloudViewItem) the error block always stays hidden, but the
     * original showError flag still decides the preview refresh below.
     */
    fun showError(showError: Boolean, stringId: Int) {
        var isEachItemBlocked = showError

        // Errors are never shown for view items
        if (currentItem is ViewItem) {
            isEachItemBlocked = false
        } else if (currentItem is CloudViewItem) {
            isEachItemBlocked = false
        }


        runOnUiThread() {
            if (isEachItemBlocked) {
                if (isLandscapeMode) {
                    findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility =  View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.error_block).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility =  View.GONE
                }
                findViewById<TextView>(R.id.error_text).setText(stringId)
                findViewById<TextView>(R.id.error_text_landscape).setText(stringId)

                findViewById<TimeBarView>(R.id.timeBarView).showLoading = false

                var id = R.drawable.errorconnection
                when (stringId) {
                    R.string.connection_errors_bad_credentials -> {
                        id = R.drawable.errorlogpass
                    }
                    R.string.connection_errors_offline -> {
                        id = R.drawable.erroroffline
                    }
                }
                findViewById<ImageView>(R.id.error_icon).setImageResource(id)
                findViewById<ImageView>(R.id.error_icon_landscape).setImageResource(id)
            } else {
                findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE
            }

            // Uses the caller's flag, not isEachItemBlocked. For cloud devices each split cell
            // gets its stored snapshot as a preview, so the error screen keeps showing the last
            // frame.
            if (showError && currentItem is CloudDeviceItem) {
                // Locked on devices so the list can't be changed by another thread while its
                // indices are mapped to cells.
                synchronized(devices) {
                    if(currentFragment.splitter == null) {
                        // Returning here also skips stopLoadingAnimation below, so the loading
                        // image stays as it was.
                        return@runOnUiThread
                    }

                    val settingsInstance = AppSettings.getInstance(this@VideoStreamActivity)
                    devices.forEachIndexed() { i, it ->
                        val key = "${it.cloudID}"
                        // A device with no stored snapshot gets an empty path.
                        val path2 = settingsInstance.snapshots[key] ?: ""
                        Log.e(TAG, "path-key ${key} ${path2}")
                        currentFragment.showPreview(i, path2)
                    }
                }
            }

            // Runs inside runOnUiThread because the member stopLoadingAnimation does not post to
            // the UI thread itself.
            stopLoadingAnimation()
        }
    }

    /**
     * Touches views directly, so callers must already be on the UI thread.
     */
    fun stopLoadingAnimation() {
        var mainGifView : ImageView = findViewById<ImageView>(R.id.loading_image)
        stopLoadingAnimation(mainGifView)
    }

    fun startLoadingAnimation() {
        runOnUiThread() {
            findViewById<LinearLayout>(R.id.error_block).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility = View.GONE

            findViewById<TimeBarView>(R.id.timeBarView).showLoading = false


            var mainGifView : ImageView = findViewById<ImageView>(R.id.loading_image)
            startLoadingAnimation(mainGifView)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // A null event maps to (-1, -1).
        val x = event?.x?.toInt() ?: -1
        val y = event?.y?.toInt() ?: -1

        // The gesture detector only sees touches inside controls_block that miss the time bar, so
        // scrubbing the bar is not read as a swipe.
        findViewById<ConstraintLayout>(R.id.controls_block).apply {
            if (isPointInView(this, x, y)) {
                this@VideoStreamActivity.findViewById<TimeBarView>(R.id.timeBarView).apply {
                    if (!isPointInView(this, x, y)) {
                        event?.let {
                            gestureDetector?.onTouchEvent(it)
                        }
                    }
                }
            }
        }
        // While an error block is shown, normal dispatch is bypassed. The fragment always gets the
        // event, and the method returns false even if a child handled it.
        if (findViewById<LinearLayout>(R.id.error_block).visibility == View.VISIBLE
            || findViewById<ConstraintLayout>(R.id.error_block_landscape).visibility == View.VISIBLE) {
            currentFragment.proccessEvent(event)
            val controls = listOf<ViewGroup>(
                findViewById<RecyclerView>(R.id.playback_preview_list),
                findViewById<Toolbar>(R.id.toolbar)
            )

            var otherClickConsumes = false
            controls.forEach {
                // The preview list and toolbar get a 16-unit margin. Touches near them go through
                // normal dispatch.
                if (isPointInView(it, x, y, 16)) {
                    otherClickConsumes = true
                    return@forEach
                }
            }
            if (otherClickConsumes) {
                event?.let {
                    super.dispatchTouchEvent(it)
                }
            } else {
                event?.let {
                    // Any other touch goes straight to the reconnect button, wherever it lands.
                    findViewById<Button>(R.id.reconnect).dispatchTouchEvent(it)
                }
                event?.let {
                    gestureDetectorTap?.onTouchEvent(it)
                }
            }
            return false
        } else {
            return if (event != null) {
                super.dispatchTouchEvent(event)
            } else {
                false
            }
        }
    }

    fun showArchiveChoosingTimeDialog() {
        val dialog = Dialog(this)

        val customView =
            layoutInflater.inflate(R.layout.choose_archive_duration_dialog, null)


        val group = customView.findViewById<RadioGroup>(R.id.radio_button)
        val liveTime = customView.findViewById<TextView>(R.id.time_range)
        // Captured once, so the range stays fixed while the dialog is open.
        val startTime = currentTime
        val format = SimpleDateFormat("HH:mm")
        // Before any option is chosen, the range shows one minute, e.g. 12:00—12:01.
        liveTime.setText("" + format.format(Date(startTime)) + "—" + format.format(Date(startTime + 1 * 60 * 1000)))
        group.setOnCheckedChangeListener { _, _ ->
            var after = 1
            when (group.checkedRadioButtonId) {
                R.id.opt1 -> after = 1
                R.id.opt2 -> after = 3
                R.id.opt3 -> after = 5
                R.id.opt4 -> after = 10
                R.id.opt5 -> after = 15
                R.id.opt6 -> after = 20
                R.id.opt7 -> after = 30
            }

            val format = SimpleDateFormat("HH:mm")
            // after * 60 * 1000 is Int math; 30 minutes gives 1,800,000, well within range.
            liveTime.setText("" + format.format(Date(startTime)) + "—" + format.format(Date(startTime + after * 60 * 1000)))
        }
        val posBtn = customView.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
        posBtn.setOnClickListener() {
            var after = 1
            when (group.checkedRadioButtonId) {
                R.id.opt1 -> after = 1
                R.id.opt2 -> after = 3
                R.id.opt3 -> after = 5
                R.id.opt4 -> after = 10
                R.id.opt5 -> after = 15
                R.id.opt6 -> after = 20
                R.id.opt7 -> after = 30
            }
            dialog.dismiss()

            // Start time is passed in seconds and the length in minutes.
            startDownloadingArchive(startTime / 1000, after)
        }
        val negBtn = customView.findViewById<View>(R.id.negative_btn)
        negBtn.setOnClickListener() {
            dialog.dismiss()
        }


        // Keeps the landscape menu visible while the dialog is open. The dismiss listener restores
        // fullscreen and restarts its timer.
        stayVisibleLandscapeMenu()

        dialog.setOnDismissListener() {
            if (isLandscapeMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

                prolongLandscapeMenu()
            }
            currentDialog = null
        }

        dialog.setContentView(customView)
        setDialogWidth(this, dialog, 320f)
        dialog.show()
        currentDialog = dialog
    }

    fun showPTZDialog() {
        // Stored at once so the click and dismiss listeners below reach this dialog through
        // currentDialog.
        currentDialog = Dialog(this)

        val customView =
            layoutInflater.inflate(R.layout.ptz_manual_dialog, null)


        // A tap anywhere on the content saves that the manual was shown, then closes it.
        customView.setOnClickListener() {
            AppSettings.getInstance(this).setPtzManualIsShowed(true)
            AppSettings.getInstance(this).save()
            currentDialog?.dismiss()
        }


        stayVisibleLandscapeMenu()

        currentDialog?.setOnDismissListener() {
            // Reset here so currentDialogType and currentDialog both clear on any dismissal,
            // including back or outside tap.
            currentDialogType = CurrentDialog.NONE
            currentDialog = null
            if (isLandscapeMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                prolongLandscapeMenu()
            }
        }

        currentDialog?.setContentView(customView)
        val lp = WindowManager.LayoutParams()
        // Starts from the window's current attributes so only the size changes.
        lp.copyFrom(currentDialog?.window?.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        currentDialog?.window?.attributes = lp
        currentDialog?.show()

        currentDialogType = CurrentDialog.PTZ_MANUAL
    }

    /**
     * Indicators past pages are hidden and the rest are reset to the unselected image.
     * pageIndicators must not be empty.
     */
    fun setPages(pages: Int) {
        runOnUiThread() {
            for (i in pageIndicators.indices) {
                if (i < pages) {
                    pageIndicators[i].visibility = View.VISIBLE
                    pageIndicators[i].setImageResource(R.drawable.carousel1_1)
                } else {
                    pageIndicators[i].visibility = View.GONE
                }
            }
            // The block follows the first indicator, so it is hidden when pages is 0 or less.
            findViewById<ConstraintLayout>(R.id.pages_block)
                .visibility = pageIndicators[0].visibility
        }

    }

    /**
     * A page outside the indicator range leaves every indicator unselected.
     */
    fun setCurrentPageIndicator(page: Int) {
        runOnUiThread() {
            for (i in pageIndicators.indices) {
                if (i == page) {
                    pageIndicators[i].setImageResource(R.drawable.carousel1)
                } else {
                    pageIndicators[i].setImageResource(R.drawable.carousel1_1)
                }
            }
        }
    }
}
