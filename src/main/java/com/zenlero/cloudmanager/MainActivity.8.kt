package com.zenlero.cloudmanager

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ProbeDeviceMacAddressRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.macLongToStr
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync

class MainActivity : SwipeRightActivity() {

    var devicesFragment: DevicesFragment? = null

    lateinit var fabMenuList: MutableList<BottomMenuAdapter.MenuItem>
    lateinit var itemMenuList: MutableList<BottomMenuAdapter.MenuItem>

    private var currentDialog: Dialog? = null
    private var sandwichEnabled = true

    // Shows the loading overlay; must run on the UI thread
    private fun startLoadingAnimationOnUi() {
        hideKeyboard(this)

        // Start fully transparent and fade in over 5 seconds, so brief loads barely show the
        // overlay.
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0.0f
        // An empty click listener consumes taps, so views under the overlay cannot be touched
        // while loading.
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {}
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.loading_frame).animate()
            .alpha(1f)
            .setDuration(5000)
            .setListener(null)

        val imageView = findViewById<ImageView>(R.id.loading_image)
        imageView.startLoadingAnimation()
        this.sandwichEnabled = false
    }

    /**
     * May be called from any thread; the work is posted to the UI thread.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            this.sandwichEnabled = true
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val imageView = findViewById<ImageView>(R.id.loading_image)
            imageView.stopLoadingAnimation()
        }
    }

    /**
     * Demo accounts get every FAB and item menu entry disabled. Both lists must be initialised
     * before this is called.
     */
    fun checkEnabledStateOfMenuItems() {
        val appSettings = AppSettings.getInstance(this)
        val isDemoAccount = appSettings.isDemoAccount()
        for (menuItem in fabMenuList) {
            menuItem.isEnabled = !isDemoAccount
        }
        for (menuItem in itemMenuList) {
            menuItem.isEnabled = !isDemoAccount
        }
    }

    private fun suggestMacConnection(item: DeviceItem) {
        val appSettings = AppSettings.getInstance(this)

        this.runOnUiThread {
            appSettings.lastMacConnectionSuggest = Calendar.getInstance().timeInMillis
            appSettings.save()
            // Stamp the suggestion time before the probe starts, so it is recorded even when the
            // probe fails.
            this.startLoadingAnimation()
        }

        val openVideoActivity = { device: DeviceItem ->
            this.runOnUiThread {
                val intent = Intent(this, VideoStreamActivity::class.java)
                intent.putExtra("device", device)
                intent.putExtra("current_folder_name", this.devicesFragment?.currentItem)
                // Request code 1 identifies the stream screen's result in onActivityResult.
                this.startActivityForResult(intent, 1)
            }
        }

        // The probe is a blocking network call, so it runs off the UI thread. Every UI step below
        // is posted back with runOnUiThread.
        doAsync {
            val resp = CloudApiManager.getInstance(this@MainActivity)
                .zenleroAPI
                .probeDeviceMacAddress(ProbeDeviceMacAddressRequest(item.addressID))
                .execute()

            if (resp.isSuccessful) {
                val result = resp.body()
                result?.let {
                    val res = CloudError.getByValue(result.error_code)
                    if (res == CloudError.SUCCESS) {
                        this@MainActivity.runOnUiThread {
                            // Show the suggest dialog
                            var dialog = Dialog(this@MainActivity)
                            val promptView = layoutInflater.inflate(R.layout.suggest_mac_connection, null)
                            promptView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                                // Switch the device to a MAC connection. The address ID is cleared
                                // and replaced by the MAC formatted from the probed hardware ID.
                                item.connectionType = ConnectionType.MAC.type
                                item.addressID = ""
                                item.addressMAC = macLongToStr(result.device_hwid)

                                // Persist the switch before dismissing, because the dismiss
                                // listener opens the stream with this same item.
                                appSettings.saveDevices()
                                dialog.dismiss()
                            }
                            promptView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                                dialog.dismiss()
                            }
                            dialog.setContentView(promptView)
                            // Both buttons and a back-press end in dismiss. So the stream opens
                            // exactly once, here, whichever choice was made.
                            dialog.setOnDismissListener {
                                setCurrentDialog(null)
                                this@MainActivity.runOnUiThread {
                                    this@MainActivity.stopLoadingAnimation()
                                    openVideoActivity(item)
                                }
                            }
                            setDialogWidth(this@MainActivity, dialog)
                            dialog.show()
                            this@MainActivity.setCurrentDialog(dialog)
                        }
                    } else {
                        // A non-success error code skips the suggestion and opens the stream over
                        // the existing connection.
                        this@MainActivity.runOnUiThread {
                            this@MainActivity.stopLoadingAnimation()
                            openVideoActivity(item)
                        }
                    }
                }
            } else {
                this@MainActivity.runOnUiThread {
                    this@MainActivity.stopLoadingAnimation()
                    openVideoActivity(item)
                }
            }
        }
    }

    fun forceTapOnItem(treeItem: TreeItem, delayMsec: Long = 500) {
        // The timer thread is not a daemon. Each call creates its own timer.
        Timer("forceTapOnItemDelayed", false).schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer thread, so the tap is posted to the UI thread.
                this@MainActivity.runOnUiThread(ForceTapOnItemRunnable(this@MainActivity, treeItem))
            }
        }, delayMsec)
    }

    private inner class ForceTapOnItemRunnable(
        private var activity: MainActivity,
        private var treeItem: TreeItem
    ) : Runnable {
        override fun run() {
            // Return silently if the tree or its first row is not laid out yet. Only the holder at
            // adapter position 0 receives the tap.
            val recyclerView = activity.findViewById<RecyclerView>(R.id.rv_tree) ?: return
            val child = recyclerView.findViewHolderForAdapterPosition(0) ?: return
            val viewHolder = child as TreeItemViewHolder
            viewHolder.testForceTapOnItem(treeItem)
        }
    }

    @SuppressLint("InflateParams")
    fun showUserCameraSelectionHint() {
        runOnUiThread {
            hideKeyboard(this)

            val dialog = Dialog(this)
            val promptView = this.layoutInflater.inflate(R.layout.tuya_push_disabling_dialog, null)
            val doNotShowAgain = promptView.findViewById<AppCompatCheckBox>(R.id.dont_show_again)
            promptView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                dialog.dismiss()
            }
            // The "don't show again" choice is saved only on dismiss, and only when checked.
            dialog.setOnDismissListener {
                if (doNotShowAgain.isChecked) {
                    val appSettings = AppSettings.getInstance(this)
                    appSettings.showTuyaPushDisablingHint = false
                    appSettings.save()
                }
                this.currentDialog = null
            }

            dialog.setContentView(promptView)
            setDialogWidth(this, dialog, 350f)
            // Track the dialog before showing it; the dismiss listener clears it.
            this.currentDialog = dialog
            dialog.show()
        }
    }
}
