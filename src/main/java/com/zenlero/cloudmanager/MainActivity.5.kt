/*
 * Shows the settings screen in the activity's main content area and connects its actions back to
 * the activity. The work runs on the UI thread and does nothing when no settings fragment exists.
 * Otherwise it sets sandwichMode, attaches a listener, swaps the fragment in with a start-to-end
 * animation, closes the drawer, hides the floating button and retitles the action bar. The
 * listener sends OSS acceptance to a quit dialog or a restart, update clicks to an observed update
 * check, download clicks to startDownloadItem, and real quality changes to onQualityChanged.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.NewsManager
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.requestPermissions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Left out of the build: setSettingsFragment() of another version of MainActivity (it calls
// viewModel, startUpdateCheck, RegFilterManager, restartOnlyMe, ... that this version has not).
// MainActivity.kt keeps the setSettingsFragment() whose calls exist.
class MainActivity : SwipeRightActivity() {
    fun setSettingsFragment() {
        // Fragment transactions and view calls need the main thread, so this method can be called
        // from any thread.
        runOnUiThread {
            // With no settings fragment, the drawer, button and title are all left unchanged.
            if (settingsFragment == null) {
                return@runOnUiThread
            }
            sandwichMode = true
            val transaction = supportFragmentManager.beginTransaction()
            // Animations apply only to operations added after this call, so it must come before
            // replace.
            transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            val settingsFrag = settingsFragment!!
            // The listener is attached before the fragment is committed, so it is in place before
            // the fragment becomes visible.
            settingsFrag.setSettingsActionListener(object : SettingsActionListener {

                override fun onLogoutClicked(item: TreeItem?) {
                }

                override fun onAcceptEULA() {
                }

                override fun onAcceptOSS() {
                    // Only the left-hand values are lowercased, so the constants must be lowercase
                    // to match.
                    if ((BuildConfig.FLAVOR.lowercase() == BuildConfig.FLAVOR_PROD &&
                        BuildConfig.BUILD_TYPE.lowercase() == BuildConfig.BUILD_TYPE_RELEASE)
                        || (BuildConfig.BUILD_TYPE.lowercase() == BuildConfig.BUILD_TYPE_PRODACH)
                    ) {
                        // The positive button ends the activity and removes its task, and the
                        // negative button only dismisses the dialog.
                        val dialog = MaterialAlertDialogBuilder(this@MainActivity)
                            .setMessage(getString(R.string.common_quit_app_text))
                            .setPositiveButton(R.string.common_quit_app_button) { dialog, _ -> finishAndRemoveTask() }
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                        // The window exists once create() has run, so gravity and background are
                        // set between create() and show().
                        dialog.window?.setGravity(Gravity.BOTTOM)
                        dialog.window?.decorView?.setBackgroundResource(R.drawable.alert_dialog_bottom_corners_white_bg)
                        dialog.show()
                    } else {
                        restartOnlyMe()
                    }
                }

                override fun onUpdateClicked() {
                    // The observer is registered before the check starts so that its result is not
                    // missed.
                    viewModel.checkUpdateAction.observe(this@MainActivity, updateObserver)
                    applicationContext.startUpdateCheck(buildInfo, false)
                }

                override fun onItemDownloadClicked(item: TreeItem?) {
                    startDownloadItem(item)
                }

                override fun onQualityClicked(changed: Boolean) {
                    // A change is acted on only when allCategories is non-null and
                    // downloadActiveImageView exists.
                    if (changed)
                        RegFilterManager.getInstance(this@MainActivity).allCategories?.let {
                            downloadActiveImageView?.let {
                                onQualityChanged(this@MainActivity, it)
                            }
                        }
                }
            })
            transaction.replace(com.zenlero.pro.R.id.content_block, settingsFrag)
            // This commit does not throw if the activity state was already saved, but the swap can
            // then be lost on restore.
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            findViewById<FloatingActionButton>(R.id.fab).hide()
            supportActionBar?.setTitle(R.string.common_menu_settings)
        }
    }

}
