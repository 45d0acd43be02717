/*
 * Handles clicks in MainActivity's navigation drawer by their uniqueID, posting each action to the
 * UI thread and then closing the drawer. IDs 0, 1, 2, 3, 5 and 6 switch the activity to local
 * devices, settings, news, contacts, account management or add-account; 10000 is an account entry
 * whose data holds the account to log into. An ID with no branch does nothing and leaves the
 * drawer open.
 */
package com.zenlero.cloudmanager

import android.util.Log
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import org.jetbrains.anko.doAsync

class NavigationMenuClickedListener(private val activity: MainActivity): NaviganitonMenuAdapter.OnNavigationMenuClickedListener {
    override fun onMenuClicked(uniqueID: Int, data: String) {
        // Every click is logged at error level with its ID.
        Log.e(activity.TAG, "NaviganitonMenuAdapter clicked: " + uniqueID)
        val instance = AppSettings.getInstance(activity)
        when (uniqueID) {
            0 -> activity.runOnUiThread(Runnable {
                // The hint appears only when the setting is enabled and the tree's direct children
                // include at least one Tuya device; deeper levels are not searched.
                if (instance.showTuyaPushDisablingHint &&
                    (activity.devicesTree?.children?.any { it is TuyaDeviceItem } == true)
                ) {
                    activity.showUserCameraSelectionHint()
                }
                // Push registration is dropped before switching to local devices.
                TuyaManager(activity).unregisterFCM()
                activity.setLocalDevices()
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            })
            1 -> activity.runOnUiThread(Runnable {
                activity.setSettingsFragment()
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            }
            )
            6 -> activity.runOnUiThread(Runnable {
                activity.addAccountFragment()
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            }
            )
            5 -> activity.runOnUiThread(Runnable {
                activity.manageAccount()
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            }
            )
            2 -> activity.runOnUiThread(Runnable {
                activity.setNewsFragment()
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            }
            )
            3 -> activity.runOnUiThread(Runnable {
                activity.setContactsFragment()
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            }
            )
            // Account entry: switch to the account named by data
            10000 ->  activity.runOnUiThread(Runnable {
                // Same hint check as entry 0, plus the chosen account must differ from the current
                // one, so reselecting the active account never shows it.
                if (instance.showTuyaPushDisablingHint &&
                    (instance.currentAccount != data) &&
                    (activity.devicesTree?.children?.any { it is TuyaDeviceItem } == true)
                ) {
                    activity.showUserCameraSelectionHint()
                }
                // Login runs on a background thread, so the drawer closes at once without waiting
                // for it to finish.
                doAsync{ activity.loginAccount(data) }
                activity.findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            })
        }
    }
}
