package com.zenlero.cloudmanager

import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat

/**
 * Holds the playback and audio state properties, the dialog and popup tracking,
 * and the splitter state, whose setter works out device flags and applies them
 * on the UI thread.
 */
class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    lateinit var currentItem: TreeItem
    var isSpeedUp = false
    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED
    }

    /**
     * Every assignment, even of the same value, stores the state first and then re-applies the
     * device flags.
     */
    var state: SplitterState = SplitterState.LIVE_MULTI
        set(s) {
            field = s
            var isIntercom = false
            var isTuya = false
            var isVirtual = false
            // Reading currentItem before it is assigned throws; all flags then stay false.
            try {
                val item = currentItem
                if (item is DeviceItem) {
                    val virtual = SdkType.VIRTUAL
                    val hh = SdkType.HH
                    val dahua = SdkType.DAHUA
                    val imou = SdkType.IMOU
                    // VIRTUAL, HH, DAHUA and IMOU items all count as virtual, matched by their
                    // type code.
                    if ((item.sdkType == virtual.type) ||
                            (item.sdkType == hh.type) ||
                            (item.sdkType == dahua.type) ||
                            (item.sdkType == imou.type)
                    )
                    isVirtual = true
                }

                if (item is TuyaDeviceItem) {
                    // isTuya is set before the cast, so it stays true even if the intercom check
                    // throws.
                    isTuya = true
                    if ((item as DeviceItem).deviceType == DeviceType.INTERCOM.type) {
                        isIntercom = true
                    }
                }
            } catch (e: Exception) {
                // currentItem may not be set yet; flags computed so far are kept
            }

            // updateStateFlags always runs on the UI thread, whatever thread assigned state.
            runOnUiThread { updateStateFlags(this, isIntercom, isTuya, isVirtual) }
        }
    var popupMenu: PopupMenu? = null
    var lastIndex = 0
    var activityBackground = false
    enum class CurrentDialog {
        NONE,
        PTZ_MANUAL
    }

    var currentDialog: Dialog? = null
        set(dialog) {
            // Assigning a dialog resets its type to NONE, so set currentDialogType after this, not
            // before.
            field = dialog
            currentDialogType = CurrentDialog.NONE
        }
    var currentDialogType: CurrentDialog = CurrentDialog.NONE
    var isSoundOn = false
    var isIntercomOn = false
    var archiveLoaded = false
    var currentTime: Long = 0
    var recFileName: String = ""
}
