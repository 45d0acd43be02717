/*
 * Wraps the Tuya home SDK for one signed-in user: logging in with credentials derived from an
 * email, picking or creating the user's home, caching its details, and turning its devices into
 * tree items. It also pairs new devices over Wi-Fi, QR code, gateway and gateway sub-device flows,
 * and manages shares, rooms, do-not-disturb presets and feedback. Almost every operation is
 * asynchronous and reports back through the single mutable onFinished listener, so a caller sets
 * the listener before starting a call, and a later assignment replaces it for any call still
 * running. Home details are cached in companion fields shared by every instance for a couple of
 * minutes, and AppSettings.currentHome holds the home that later calls such as getActivatorToken
 * and shareDevice rely on. The usual order is login, which chains logout, login or register, home
 * lookup and home details, before any tree, room or pairing call.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.tuya.smart.android.ble.api.LeScanSetting
import com.tuya.smart.android.ble.api.ScanType
import com.tuya.smart.android.hardware.bean.HgwBean
import com.tuya.smart.android.user.api.ILoginCallback
import com.tuya.smart.android.user.api.ILogoutCallback
import com.tuya.smart.android.user.bean.User
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.bean.HomeBean
import com.tuya.smart.home.sdk.bean.RoomBean
import com.tuya.smart.home.sdk.bean.SharedUserInfoBean
import com.tuya.smart.home.sdk.builder.ActivatorBuilder
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder
import com.tuya.smart.home.sdk.builder.TuyaGwActivatorBuilder
import com.tuya.smart.home.sdk.builder.TuyaGwSubDevActivatorBuilder
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback
import com.tuya.smart.sdk.api.IResultCallback
import com.tuya.smart.sdk.api.ITuyaActivator
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.bean.feedback.FeedbackMsgBean
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO
import com.tuya.smart.sdk.enums.ActivatorModelEnum
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Stack
import java.util.Timer
import java.util.TimerTask
import kotlin.text.Regex

/**
 * Holds a Context that is used both for AppSettings lookups and as the context passed to the
 * activator builders.
 */
class TuyaManager(val activity: Context) {

    /**
     * Fully qualified class name, used as the log tag in every log call here.
     */
    val TAG = TuyaManager::class.qualifiedName

    /**
     * Single result channel shared by every operation of this instance; findFolderByDevice and
     * findFolderAndAccountByDevice overwrite it with their own listener, so whatever listener was
     * set before is lost from then on.
     */
    var onFinished: OnFinishedListener? = null

    /**
     * Kept only for the two Wi-Fi activators (AP and EZ) so that stopActivator can stop them; each
     * new start replaces the previous reference.
     */
    private var lastTuyaActivator: ITuyaActivator? = null

    /**
     * Only finished must be implemented; the other callbacks have empty default bodies, so a
     * listener only overrides the events its caller cares about.
     */
    interface OnFinishedListener {
        fun finished(success: Boolean)
        fun isOnline(state: Boolean){}
        fun onQRCodeReady(qrCodeUrl: String){}
        fun onActivatorTokenGot(token: String){}
        fun onSharedAccountListGot(list:List<String>){}
        fun onDeviceAdded(devId: String){}
        fun onError(errorCode: String = "", errorMessage: String = ""){}
    }

    fun login(email: String) {
        val name = sha256(email.lowercase()).substring(0,32)
        val passChar = sha256(sha256(email.lowercase())).substring(0,32)
        Log.e(TAG, "Tuya login $email $name}")
        // The login waits for the logout to end, so the logout cannot sign out the new session.
        unregisterFCM { TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid("380", name, passChar, object: ILoginCallback{
            override fun onSuccess(user: User?) {
                homeGetter()
            }

            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "loginOrRegisterWithUid error $code $error");
                onFinished?.finished(false)
            }
        }) }
    }

    /**
     * Logs out of the SDK on a background thread and runs then afterwards whether the logout
     * succeeded or failed, so a chain such as login continues even when there was no session to
     * end.
     */
    fun unregisterFCM(then: () -> Unit = {}) {
        doAsync {
            TuyaHomeSdk.getUserInstance().logout(object : ILogoutCallback {
                override fun onSuccess() {
                    Log.e(TAG, "logout success")
                    then()
                }

                override fun onError(errorCode: String?, errorMsg: String?) {
                    Log.e(TAG, "logout failed $errorCode $errorMsg")
                    then()
                }
            })
        }
    }

    /**
     * Asks Firebase for the instance id token and registers it with the SDK push service under the
     * "fcm" channel; failures at either step are only logged and nothing is reported to
     * onFinished.
     */
    fun registerFCM() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            // Get new Instance ID token
            val fcmToken = task.result?.token
            TuyaHomeSdk.getPushInstance().registerDevice(fcmToken,
                "fcm",
                object : IResultCallback {
                    override fun onSuccess() {
                        Log.e(TAG, "registerDevice success")
                    }

                    override fun onError(code: String?, error: String?) {
                        Log.e(TAG, "registerDevice failed $code $error")
                    }
                })
        }
    }

    /**
     * Finds the home to use after login and hands its id to getHomeDetail; a failed home list
     * query or a failed creation reports finished(false).
     */
    private fun homeGetter() {
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(object : ITuyaGetHomeListCallback {

            override fun onSuccess(homeBeans: MutableList<HomeBean>?) {
                Log.e(TAG, "queryHomeList onSuccess");

                // A home named exactly "home" must exist; otherwise one is created with zero
                // coordinates, an empty address string and no rooms.
                var homeBean = homeBeans?.firstOrNull { it.name == "home" }

                if (homeBean==null) {
                    Log.e(TAG, "Creating home...")
                    TuyaHomeSdk.getHomeManagerInstance().createHome("home", 0.0, 0.0, "", ArrayList<String>(), object : ITuyaHomeResultCallback {
                        override fun onSuccess(bean: HomeBean?) {
                            Log.e(TAG, "Home created")
                            if (bean != null) {
                                getHomeDetail(bean.homeId)
                            } else {
                                onFinished?.finished(false)
                            }
                        }

                        override fun onError(errorCode: String?, errorMsg: String?) {
                            Log.e(TAG, "createHome failed $errorCode $errorMsg")
                            onFinished?.finished(false)
                        }
                    })
                } else {
                    Log.e(TAG, "Allready have home with name ${homeBean?.name}")
                    // the home with the lowest id is used
                    homeBeans?.forEach {
                        if (it.homeId<homeBean!!.homeId) {homeBean = it}
                    }
                    getHomeDetail(homeBean!!.homeId)
                }
            }

            override fun onError(errorCode: String?, error: String?) {
                Log.e(TAG, "The home failed. $error")
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Loads the home details through getHomeDetails, which may answer from the two-minute cache,
     * logs the devices, rooms, share users and shared devices, and then saves the home as
     * AppSettings.currentHome before reporting finished(true).
     */
    internal fun getHomeDetail(homeId: Long) {
        getHomeDetails(homeId) { success, homeBeans ->
                if (success && homeBeans!=null) {
                    Log.e(TAG, "homeId = " + homeBeans.homeId)
                    homeBeans.deviceList.forEach {
                        Log.e(TAG, "Device: " + it.name + " " + it.category + " " + it.devId + " " + it + " productId = " + it.productId)
                    }
                    homeBeans.rooms.forEach {
                        Log.e(TAG, "Rooms: " + it.name + " " + it.background + " " + it.roomId + " " + it)
                    }
                    TuyaHomeSdk.getDeviceShareInstance().queryUserShareList(homeId, object : ITuyaResultCallback<MutableList<SharedUserInfoBean>> {
                        override fun onSuccess(result: MutableList<SharedUserInfoBean>?) {
                            result?.forEach {
                                Log.e(TAG, "SharedUser: " + it.userName + " " + it.memeberId)
                            }
                        }

                        override fun onError(errorCode: String?, errorMessage: String?) {
                            Log.e(TAG, "queryUserShareList failed $errorCode $errorMessage")
                        }
                    })
                    homeBeans.sharedDeviceList.forEach {
                        Log.e(TAG, "SharedDevices: " + it.name + " " + it.category + " " + it.devId + " " + it)
                    }
                    // Together the two branches register for push whenever the home has any owned
                    // or shared device; an empty home skips registration.
                    if (homeBeans.deviceList.isEmpty() && homeBeans.sharedDeviceList.isNotEmpty()) {
                        registerFCM()
                    } else if (homeBeans.deviceList.isNotEmpty()){
                        registerFCM()
                    }
                    AppSettings.getInstance(activity).currentHome = homeBeans
                    onFinished?.finished(true)
                } else {
                    onFinished?.finished(false)
                }
            }
    }

    /**
     * Appends tuya devices to treeItem for one folder. Rooms are matched to folders by name, a
     * room named "42" belonging to folder 42. With isRoot, devices with no room and shared devices
     * are added too. Only devices without a parentId are taken, so gateway sub-devices never
     * appear here. force bypasses the home cache; existing children of treeItem are left in place.
     */
    fun mergeTreeWithTuya(
        treeItem: TreeItem,
        folderId: Long,
        isRoot: Boolean = false,
        force: Boolean = false
    ) {
        getHomeDetails(force = force) { success, homeBeans ->
            if (success && homeBeans!=null) {
                AppSettings.getInstance(activity).currentHome = homeBeans
                val roomBean = homeBeans.rooms.firstOrNull {
                    it.name==folderId.toString()
                }
                val dl1 = mutableListOf<TuyaDeviceItem>()
                val dl2 = mutableListOf<TuyaDeviceItem>()
                var dl4 = mutableListOf<TuyaDeviceItem>()
                if (isRoot) {
                    // Room membership comes from the SDK data cache; owned devices without a room
                    // belong to the root folder.
                    dl2.addAll(homeBeans.deviceList.filter {
                        TuyaHomeSdk.getDataInstance().getDeviceRoomBean(it.devId) == null &&
                            it.parentId == null
                    }
                        .map {
                            TuyaDeviceItem().apply {
                                isOnline = it.isOnline
                                tuyaId = it.devId
                                tuyaRoomId = folderId
                                name = it.name
                                channels = 1
                                sdkType = SdkType.TUYA.type
                                deviceType = tuyaProductIDToZenleroType(it.productId)
                            }
                        }
                    )
                    // Shared devices are always placed at the root and flagged isOwned = false.
                    dl4.addAll(homeBeans.sharedDeviceList.filter {
                        it.parentId==null
                    }
                        .map {
                            TuyaDeviceItem().apply {
                                isOnline = it.isOnline
                                tuyaId = it.devId
                                tuyaRoomId = folderId
                                name = it.name
                                channels = 1
                                sdkType = SdkType.TUYA.type
                                deviceType = tuyaProductIDToZenleroType(it.productId)
                                isOwned = false
                            }
                        }
                    )
                }
                if (roomBean!=null) {
                    // The room's device list comes from the SDK data cache rather than from the
                    // fetched home; a null room bean yields an empty list.
                    val devList = TuyaHomeSdk.getDataInstance().getRoomBean(roomBean.roomId)
                    dl1.addAll(
                        devList
                            ?.deviceList
                            ?.filter { it.parentId==null }
                            ?.map {
                                TuyaDeviceItem().apply {
                                    isOnline = it.isOnline
                                    tuyaId = it.devId
                                    tuyaRoomId = devList.roomId
                                    name = it.name
                                    channels = 1
                                    sdkType = SdkType.TUYA.type
                                    deviceType = tuyaProductIDToZenleroType(it.productId)
                                }
                            }
                    ?: mutableListOf<TuyaDeviceItem>())
                }
                // Order of the result before sorting: devices of the room, then unassigned owned
                // devices, then shared devices.
                val dl3 = dl1+dl2+dl4
                Log.e(TAG, "DEVS NA ${dl3.size}")
                dl3.forEach {
                    it.parent = treeItem
                    treeItem.children.add(it)
                }
                treeItem.sort()
                onFinished?.finished(true)
            } else {
                Log.e(TAG, "getHomeDetail Failed /$success /$homeBeans")
                onFinished?.finished(false)
            }
        }
    }

    /**
     * True when the device's product id from the SDK data cache appears in
     * Constants.TUYA_PROD_PIDS.
     */
    fun isSupported(devId: String): Boolean {
        val item = TuyaHomeSdk.getDataInstance().getDeviceBean(devId)
        val productId = item?.productId
        Log.e(TAG, "isSupported(productId = $productId)")
        return Constants.TUYA_PROD_PIDS.contains(productId)
    }

    /**
     * Checks the production and development id lists of each type in turn and returns the first
     * match, so if an id appears in two lists the earlier check decides its type.
     */
    internal fun tuyaProductIDToZenleroType(tuyaProductID: String) : Int {
        if ((Constants.TUYA_BATTERY_CAMERA_PIDS+Constants.TUYA_BATTERY_CAMERA_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.BATTERY_CAM.type
        if ((Constants.TUYA_DOORBELL_PIDS+Constants.TUYA_DOORBELL_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.DOORBELL.type
        if ((Constants.TUYA_INTERCOM_PIDS+Constants.TUYA_INTERCOM_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.INTERCOM.type
        if ((Constants.TUYA_SMARTLOCK_PIDS+Constants.TUYA_SMARTLOCK_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMART_LOCK.type
        if ((Constants.TUYA_SMARTRELAY_GARAGE_PIDS_DEV+Constants.TUYA_SMARTRELAY_GARAGE_PIDS).contains(tuyaProductID))
            return DeviceType.GARAGE_RELAY.type
        if ((Constants.TUYA_SMARTRELAY4_12V_PIDS+Constants.TUYA_SMARTRELAY4_12V_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMART_RELAY12V.type
        if ((Constants.TUYA_ZIGBEE_SMARTHUB_PIDS+Constants.TUYA_ZIGBEE_SMARTHUB_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.ZIGBEE_SMART_HUB.type
        if ((Constants.TUYA_ZIGBEE_SMARTCURTAIN_PIDS+Constants.TUYA_ZIGBEE_SMARTCURTAIN_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.ZIGBEE_SMART_CURTAIN.type
        if ((Constants.TUYA_ZIGBEE_SMARTDIMMER_PIDS+Constants.TUYA_ZIGBEE_SMARTDIMMER_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.ZIGBEE_SMART_DIMMER.type
        if ((Constants.TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS+Constants.TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.ZIGBEE_SMART_RELAY_220V.type
        if ((Constants.TUYA_SMARTPLUG_EU_PIDS+Constants.TUYA_SMARTPLUG_EU_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMARTPLUG_EU.type
        if ((Constants.TUYA_SMARTPLUG_UK_PIDS+Constants.TUYA_SMARTPLUG_UK_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMARTPLUG_UK.type
        if ((Constants.TUYA_REED_SWITCH_PIDS+Constants.TUYA_REED_SWITCH_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMART_REED_SWITCH.type
        if ((Constants.TUYA_SMARTRELAY1_220V_PIDS+Constants.TUYA_SMARTRELAY1_220V_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMART_SWITCH220V.type
        if ((Constants.TUYA_RADIATOR_CONTROL_PIDS+Constants.TUYA_RADIATOR_CONTROL_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMART_RADIATOR_CONTROL.type
        if ((Constants.TUYA_POWER_METER_PIDS+Constants.TUYA_POWER_METER_PIDS_DEV).contains(tuyaProductID))
            return DeviceType.SMART_POWER_METER.type

        // If not found or something going wrong, just return battery cam
        return DeviceType.BATTERY_CAM.type
    }

    /**
     * Adds the device to the room and reports the result through finished; a null room bean makes
     * the call use room id 0.
     */
    internal fun addDeviceToRoom(roomBean: RoomBean?, deviceId: String) {
        TuyaHomeSdk.newRoomInstance(roomBean?.roomId ?: 0L).addDevice(deviceId, object: IResultCallback{
            override fun onSuccess() {
                Log.e(TAG, "deviceAdded to room")
                onFinished?.finished(true)
            }

            override fun onError(p0: String?, p1: String?) {
                Log.e(TAG, "deviceAdded failed $p0 $p1")
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Clears the cached home first so the room list comes fresh from the server, then creates a
     * room named after roomCloudId when none exists and puts the device in it. The room name is
     * the folder id as text, the same rule mergeTreeWithTuya and the folder lookups read back.
     */
    fun addToRoom(roomCloudId: Long, deviceId: String){
        savedHomeBean = null
        getHomeDetails { success, homeBeans ->
            if (homeBeans!=null) {
                AppSettings.getInstance(activity).currentHome = homeBeans
                var roomBean = homeBeans.rooms?.firstOrNull { it.name == roomCloudId.toString() }
                if (roomBean == null) {
                    TuyaHomeSdk.newHomeInstance(homeBeans.homeId)
                        .addRoom(roomCloudId.toString(), object : ITuyaRoomResultCallback {
                            override fun onSuccess(bean: RoomBean?) {
                                roomBean = bean
                                addDeviceToRoom(roomBean, deviceId)
                            }

                            override fun onError(errorCode: String?, errorMsg: String?) {
                                Log.e(TAG, "addRoom failed $errorCode $errorMsg")
                                onFinished?.finished(false)
                            }
                        })
                } else {
                    addDeviceToRoom(roomBean, deviceId)
                }
            } else {
                onFinished?.finished(false)
            }
        }
    }

    /**
     * Needs AppSettings.currentHome; when it is null no request is made and the listener is never
     * called.
     */
    fun getActivatorToken() {
        AppSettings.getInstance(activity).currentHome?.let{
            val mHomeId = it.homeId
            TuyaHomeSdk.getActivatorInstance().getActivatorToken(mHomeId, object : ITuyaActivatorGetToken {
                override fun onSuccess(token: String) {
                    Log.e(TAG, "token = $token")
                    onFinished?.onActivatorTokenGot(token)
                    onFinished?.finished(true)
                }

                override fun onFailure(s: String, s1: String) {
                    Log.e(TAG, "getActivatorToken failed $s $s1")
                    onFinished?.finished(false)
                }
            })
        }
    }

    /**
     * Waits for the first gateway announced on the local network. timeout is in seconds: 30
     * schedules the timer at 30000 ms, and when it fires finished(false) is reported and the
     * listener removed. The first found gateway cancels that task, reports finished(true) and then
     * passes the bean to onFound.
     */
    fun searchGateway(timeout: Long, onFound:(HgwBean?)->Unit) {
        val searcher = TuyaHomeSdk.getActivatorInstance().newTuyaGwActivator().newSearcher()
        val timer = Timer("TuyaTimeoutTask")
        val task = object : TimerTask() {
            override fun run() {
                onFinished?.finished(false)
                searcher.unRegisterGwSearchListener();
            }
        }
        timer.schedule(task, timeout*1000)
        searcher.registerGwSearchListener { hgwBean ->
            Log.e(
                TAG, "searchGateway() ${hgwBean?.gwId} "+
                    "${hgwBean?.ip} ${hgwBean?.productKey}")
            // The search listener is removed on a background thread rather than inside its own
            // callback.
            doAsync {
                searcher.unRegisterGwSearchListener();
            }
            task.cancel()
            onFinished?.finished(true)
            onFound(hgwBean)
        }
    }

    /**
     * Always fetches fresh home details and returns the devices whose parentId equals devId, that
     * is, devices attached through that gateway; a failed fetch yields an empty list.
     */
    fun getSubDevices(devId: String, onFound: (List<TuyaDeviceItem>)->Unit) {
        getHomeDetails(force = true) { success, homeBeans ->
            // sub devices are the ones whose parent is the given gateway
            val subDevices = homeBeans?.deviceList
                ?.filter { it.parentId == devId }
                ?.map {
                    TuyaDeviceItem().apply {
                        isOnline = it.isOnline
                        tuyaId = it.devId
                        name = it.name
                        channels = 1
                        sdkType = SdkType.TUYA.type
                        deviceType = tuyaProductIDToZenleroType(it.productId)
                    }
                }
                ?: listOf<TuyaDeviceItem>()
            onFound(subDevices)
        }
    }

    /**
     * Pairs devices through the gateway devId. The local gwActivator is declared before the
     * builder so the listener can stop the activator on success or error once it has been
     * assigned. Each step event is reported as isOnline(true).
     */
    fun addSubDevice(devId: String) {
        var gwActivator: ITuyaActivator? = null
        val builder = TuyaGwSubDevActivatorBuilder()
            .setDevId(devId)
            .setTimeOut(120)
            .setListener(object : ITuyaSmartActivatorListener {
                override fun onError(errorCode: String?, errorMsg: String?) {
                    Log.e(TAG, "addGatewaySub.onError $errorCode $errorMsg")
                    onFinished?.onError(errorCode ?: "", errorMsg ?: "")
                    gwActivator?.stop()
                }

                override fun onActiveSuccess(devResp: DeviceBean?) {
                    Log.e(TAG, "addGatewaySub.onActiveSuccess ${devResp?.name}")
                    onFinished?.onDeviceAdded(devResp?.devId ?: "")
                    gwActivator?.stop()
                }

                override fun onStep(step: String?, data: Any?) {
                    onFinished?.isOnline(true)
                    Log.e(TAG, "addGatewaySub.onStep $step $data")
                }
            })

        gwActivator = TuyaHomeSdk.getActivatorInstance().newGwSubDevActivator(builder)
        gwActivator?.start()
    }

    /**
     * Activates a found gateway with a pairing token from getActivatorToken; success reports
     * onDeviceAdded with the new device id, errors go to onError, and both stop the activator.
     */
    fun addGateway(hgwBean: HgwBean, token: String) {
        var activator: ITuyaActivator? = null
        activator = TuyaHomeSdk.getActivatorInstance().newGwActivator(
            TuyaGwActivatorBuilder()
                .setToken(token)
                .setTimeOut(120)
                .setContext(activity)
                .setHgwBean(hgwBean)
                .setListener(object : ITuyaSmartActivatorListener {
                    override fun onError(errorCode: String?, errorMsg: String?) {
                        Log.e(TAG, "addGateway.onError $errorCode $errorMsg")
                        onFinished?.onError(errorCode ?: "", errorMsg ?: "")
                        activator?.stop()
                    }

                    override fun onActiveSuccess(devResp: DeviceBean?) {
                        Log.e(TAG, "addGateway.onActiveSuccess ${devResp?.name}")
                        onFinished?.onDeviceAdded(devResp?.devId ?: "")
                        activator?.stop()
                    }

                    override fun onStep(step: String?, data: Any?) {
                        Log.e(TAG, "addGateway.onStep $step $data")
                    }
                }))
        activator?.start()
    }


    /**
     * Starts pairing in AP mode. Success reports onDeviceAdded without calling finished, while an
     * error reports only finished(false), so callers need both callbacks to see every outcome.
     */
    fun startConfigWifi(
        token: String,
        ssidName: String,
        ssidPassword: String
    ) {
        Log.e(TAG, "mTuyaActivator $token")
        val builder =
            ActivatorBuilder().setSsid(ssidName).setContext(activity).setPassword(ssidPassword)
                .setActivatorModel(ActivatorModelEnum.TY_AP).setTimeOut(100).setToken(token)
                .setListener(object : ITuyaSmartActivatorListener {
                    override fun onError(s: String, s1: String) {
                        Log.e(TAG, "onError($s, $s1)")
                        onFinished?.finished(false)
                    }

                    override fun onActiveSuccess(gwDevResp: DeviceBean) {
                        Log.e(TAG, "onActiveSuccess($gwDevResp)")
                        onFinished?.onDeviceAdded(gwDevResp.devId)
                    }

                    override fun onStep(s: String, o: Any) {
                        Log.e(TAG, "onStep($s, $o)")
                    }
                })

        lastTuyaActivator = TuyaHomeSdk.getActivatorInstance().newActivator(builder)
        lastTuyaActivator?.start()
    }

    /**
     * Starts a single BLE scan limited to 60000 ms and only logs the product id of each device
     * found; nothing is reported to onFinished.
     */
    fun startConfigBlueTooth(
        token: String,
        ssidName: String,
        ssidPassword: String
    ) {
        Log.e(TAG, "mTuyaActivator $token")

        val scanSetting = LeScanSetting.Builder()
            .setTimeout(60000)
            .addScanType(ScanType.SINGLE)
            .build()


        TuyaHomeSdk.getBleOperator().startLeScan(scanSetting) {
            Log.e("FOUND PID", it.productId)
        }
    }

    /**
     * Same flow as startConfigWifi but in EZ mode; it also replaces lastTuyaActivator.
     */
    fun startConfigWifiEZ(
        token: String,
        ssidName: String,
        ssidPassword: String
    ) {
        Log.e(TAG, "mTuyaActivator $token")
        val builder =
            ActivatorBuilder().setSsid(ssidName).setContext(activity).setPassword(ssidPassword)
                .setActivatorModel(ActivatorModelEnum.TY_EZ).setTimeOut(100).setToken(token)
                .setListener(object : ITuyaSmartActivatorListener {
                    override fun onError(s: String, s1: String) {
                        Log.e(TAG, "onError($s, $s1)")
                        onFinished?.finished(false)
                    }

                    override fun onActiveSuccess(gwDevResp: DeviceBean) {
                        Log.e(TAG, "onActiveSuccess($gwDevResp)")
                        onFinished?.onDeviceAdded(gwDevResp.devId)
                    }

                    override fun onStep(s: String, o: Any) {
                        Log.e(TAG, "onStep($s, $o)")
                    }
                })

        lastTuyaActivator = TuyaHomeSdk.getActivatorInstance().newActivator(builder)
        lastTuyaActivator?.start()
    }

    /**
     * Stops only the most recently started AP or EZ activator; gateway, sub-device and camera
     * activators are not tracked here.
     */
    fun stopActivator() {
        lastTuyaActivator?.stop()
    }

    /**
     * Asks the camera activator only to build a pairing QR code; the URL arrives through
     * onQRCodeReady, and a later activation of the device is reported through onDeviceAdded.
     */
    fun getQRCodeLink(
        token: String,
        ssidName: String,
        ssidPassword: String
    ) {
        val builder = TuyaCameraActivatorBuilder()
            .setContext(activity)
            .setSsid(ssidName)
            .setPassword(ssidPassword)
            .setToken(token)
            .setListener(object : ITuyaSmartCameraActivatorListener {
                override fun onActiveSuccess(devResp: DeviceBean) {
                    Log.e(TAG, "onActiveSuccess($devResp)")
                    onFinished?.onDeviceAdded(devResp.devId);
                }

                override fun onQRCodeSuccess(qrcodeUrl: String) {
                    onFinished?.onQRCodeReady(qrcodeUrl);
                }

                override fun onError(errorCode: String?, errorMsg: String?) {
                    Log.e(TAG, "onError($errorCode, $errorMsg)")
                    onFinished?.finished(false)
                }
            })

        TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder).createQRCode()
    }

    /**
     * Starts camera pairing with the same settings as getQRCodeLink; here the QR URL is only
     * logged and errors go to onError instead of finished.
     */
    fun startQRConfig(
            token: String,
        ssidName: String,
        ssidPassword: String
    ) {
        val builder = TuyaCameraActivatorBuilder()
            .setContext(activity)
            .setSsid(ssidName)
            .setPassword(ssidPassword)
            .setToken(token)
            .setListener(object : ITuyaSmartCameraActivatorListener {
                override fun onActiveSuccess(devResp: DeviceBean) {
                    Log.e(TAG, "onActiveSuccess($devResp)")
                    onFinished?.onDeviceAdded(devResp.devId)
                }

                override fun onQRCodeSuccess(qrcodeUrl: String) {
                    Log.e(TAG, "onQRCodeSuccess($qrcodeUrl)")
                }

                override fun onError(errorCode: String?, errorMsg: String?) {
                    Log.e(TAG, "onError($errorCode, $errorMsg)")
                    onFinished?.onError(errorCode ?: "", errorMsg ?: "")
                }
            })
        TuyaHomeSdk.getActivatorInstance().newCameraDevActivator(builder).start()
    }

    /**
     * Renames the device on the server and reports the outcome through finished.
     */
    fun renameDevice(devId: String, devName: String){
        TuyaHomeSdk.newDeviceInstance(devId).renameDevice(devName, object: IResultCallback{
            override fun onSuccess() {
                onFinished?.finished(true)
            }

            override fun onError(p0: String?, p1: String?) {
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Reads the name from the SDK data cache; an unknown device gives an empty string.
     */
    fun getDevName(devId: String): String{
        return TuyaHomeSdk.getDataInstance().getDeviceBean(devId)?.name ?: ""
    }

    /**
     * Removes an owned device from the account and reports the outcome through finished.
     */
    fun removeDevice(devId: String) {
        TuyaHomeSdk.newDeviceInstance(devId).removeDevice(object : IResultCallback{
            override fun onSuccess() {
                onFinished?.finished(true)
            }

            override fun onError(p0: String?, p1: String?) {
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Finds the folder and display name of a device in the current home and passes them to
     * callback. With a cached home the answer is computed on a background thread right away;
     * otherwise homeGetter reloads the home and the temporary listener computes it when finished
     * arrives. When the device is not found, callback gets the default FolderAndAccount with
     * folderId 0 and an empty name.
     */
    fun findFolderByDevice(devId: String, callback: (FolderAndAccount)->Unit) {
        var folderAndAccount: FolderAndAccount = FolderAndAccount()
        var home = AppSettings.getInstance(activity).currentHome
        // Falls back to -1 when no root id is stored, and that value is then also used for shared
        // and unassigned devices.
        val conv2rootID = AppSettings.getInstance(activity).getRootId() ?: -1L
        val function: () -> Unit = {
            home = AppSettings.getInstance(activity).currentHome
            val shared = home?.sharedDeviceList?.firstOrNull { it.devId==devId }
            val device = home?.deviceList?.firstOrNull { it.devId==devId }
            if (shared!=null) {
                folderAndAccount = FolderAndAccount(
                    folderId = conv2rootID,
                    deviceName = shared.name
                )
            } else if (device!=null) {
                // devices without a room belong to the root folder
                val folderId = TuyaHomeSdk.getDataInstance().getDeviceRoomBean(devId)?.name?.toLongOrNull() ?: conv2rootID
                folderAndAccount = FolderAndAccount(
                    folderId = folderId,
                    deviceName = device.name
                )
            }
        }
        // Replaces the shared listener for the rest of this instance's life; callback is called
        // even when loading fails, with whatever folderAndAccount holds.
        onFinished = object : OnFinishedListener {
            override fun finished(success: Boolean) {
                if (success) {
                    function()
                }
                callback(folderAndAccount)
            }
        }
        doAsync {
            if (home != null) {
                function()
                callback(folderAndAccount)
            } else {
                homeGetter()
            }
        }
    }

    /**
     * Blocks the calling thread while it logs in to each stored account in turn until one of them
     * owns or shares devId. Accounts come off a stack, so the last account in the list is tried
     * first. A shared match gives folderId -1; an owned one gives its room name as a number, or -1
     * without a room. When all accounts fail the result has an empty email.
     */
    @Throws(InterruptedException::class)
    fun findFolderAndAccountByDevice(devId: String): FolderAndAccount {
        var folderAndAccount: FolderAndAccount = FolderAndAccount()
        val list = AppSettings.getInstance(activity).accounts
        val lock = Object()
        val accountStack = Stack<String>()
        accountStack.addAll(list.map { it.login })
        var account: String = ""
        var found = false
        // Each step clears the home cache so the next account's home is fetched fresh rather than
        // taken from the previous account's cached details.
        val next: () -> Unit = {
            if (accountStack.isEmpty()) {
                // no more accounts to check
                found = true
                synchronized(lock) {
                    lock.notify()
                }
            } else {
                account = accountStack.pop()
                resetHomeBean()
                login(account)
            }
        }
        // Every login ends in finished through homeGetter and getHomeDetail, so this listener
        // drives the loop: a match wakes the waiting thread, otherwise it moves on to the next
        // account.
        onFinished = object :OnFinishedListener{
            override fun finished(success: Boolean) {
                if (success) {
                    val home = AppSettings.getInstance(activity).currentHome
                    Log.e(TAG, "home = $home account = $account devId = $devId devList size = ${home?.deviceList?.size}")
                    home?.deviceList?.forEach {
                        Log.e(TAG, "${it.name} ${it.devId}")
                    }
                    // В таком порядке проверить, потому что устройство может быть
                    // как расшаренным так и своим одновременно
                    val shared = home?.sharedDeviceList?.firstOrNull { it.devId==devId }
                    val device = home?.deviceList?.firstOrNull { it.devId==devId }
                    if (shared!=null) {
                        Log.e(TAG, "FOUND IT in shared devices")
                        folderAndAccount = FolderAndAccount(
                            account,
                            -1,
                            shared.name
                        )
                        synchronized(lock) {
                            lock.notify()
                        }
                    } else if (device!=null) {
                        val roomBean = TuyaHomeSdk.getDataInstance().getDeviceRoomBean(devId)
                        val folderId = roomBean?.name?.toLong()?:-1
                        Log.e(TAG, "FOUND IT $folderId ${roomBean?.name} ${roomBean?.roomId}")
                        folderAndAccount = FolderAndAccount(
                            account,
                            folderId,
                            device.name
                        )
                        synchronized(lock) {
                            lock.notify()
                        }
                    } else {
                        next()
                    }
                } else {
                    next()
                }

            }
        }
        doAsync {
            next()
        }

        synchronized(lock) {
            // The loop re-checks the exit condition after every wake-up: it ends when the stack is
            // used up or a match has filled in a non-empty email.
            while (!(found||(folderAndAccount.email.length>0))) lock.wait()
        }
        Log.e(TAG, "GOT IT ${folderAndAccount.email} ${folderAndAccount.folderId}")
        return folderAndAccount
    }

    /**
     * Publishes data point 148 set to false on the device; the outcome is only logged and nothing
     * is reported to onFinished.
     */
    fun openDoor(deviceId: String) {
        val value = "{\"148\": false}"
        TuyaHomeSdk.newDeviceInstance(deviceId).publishDps(value, object: IResultCallback{
            override fun onSuccess() {
                Log.e(TAG, "DPS 148 success")
            }

            override fun onError(p0: String?, p1: String?) {
                Log.e(TAG, "DPS 148 failed $p0 $p1")
            }
        })
    }

    /**
     * Publishes a raw data point JSON string to the device and only logs the outcome.
     */
    private fun publish(deviceId: String, request: String){
        TuyaHomeSdk.newDeviceInstance(deviceId).publishDps(request, object: IResultCallback{
            override fun onSuccess() {
                Log.e(TAG, "DPS $request success")
            }

            override fun onError(p0: String?, p1: String?) {
                Log.e(TAG, "DPS $request failed $p0 $p1")
            }
        })
    }

    /**
     * Removes, on the receiving account, a device that someone else shared with it.
     */
    fun removedSharedDevice(deviceId: String) {
        TuyaHomeSdk.getDeviceShareInstance().removeReceivedDevShare(deviceId, object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "removeReceivedDevShare failed $code $error")
                onFinished?.finished(false)
            }

            override fun onSuccess() {
                Log.e(TAG, "removeReceivedDevShare success")
                onFinished?.finished(true)
            }
        })
    }

    /**
     * Reports the user names of the accounts the device is shared with through
     * onSharedAccountListGot, followed by finished(true); a null result gives an empty list.
     */
    fun getSharedListByDevice(devId: String) {
        TuyaHomeSdk.getDeviceShareInstance().queryDevShareUserList(devId, object :
            ITuyaResultCallback<MutableList<SharedUserInfoBean>> {
            override fun onSuccess(accounts: MutableList<SharedUserInfoBean>?) {
                val list = accounts?.map { it.userName } ?: listOf<String>()
                onFinished?.onSharedAccountListGot(list)
                onFinished?.finished(true)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Shares with the account whose id login derives from the same email, using the same hash and
     * the same first 32 characters; with no current home the home id sent is 0.
     */
    fun shareDevice(devId: String, email: String) {
        val home = AppSettings.getInstance(activity).currentHome
        val homeId = home?.homeId ?: 0L
        val name = sha256(email.lowercase()).substring(0,32)
        Log.e(TAG, "shareDevice $name $devId")
        TuyaHomeSdk.getDeviceShareInstance().addShareWithHomeId(homeId, "380", name, arrayListOf(devId), object: ITuyaResultCallback<SharedUserInfoBean> {
            override fun onSuccess(result: SharedUserInfoBean?) {
                Log.e(TAG, "share success ${result} ${result?.memeberId}")
                onFinished?.finished(true)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "share error $errorCode $errorMessage")
                onFinished?.onError(errorCode ?: "", errorMessage ?: "")
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Looks up the share user whose userName equals the given email exactly and disables that
     * share; no match reports finished(false) without calling the server.
     */
    fun removeSharedDeviceByOwner(devId: String, email: String) {
        TuyaHomeSdk.getDeviceShareInstance().queryDevShareUserList(devId, object :
            ITuyaResultCallback<MutableList<SharedUserInfoBean>> {
            override fun onSuccess(result: MutableList<SharedUserInfoBean>?) {
                val user = result?.firstOrNull { it.userName == email }
                if (user == null) {
                    onFinished?.finished(false)
                    return
                }
                TuyaHomeSdk.getDeviceShareInstance().disableDevShare(devId, user.memeberId, object : IResultCallback {
                    override fun onSuccess() {
                        Log.e(TAG, "disableDevShare success")
                        onFinished?.finished(true)
                    }

                    override fun onError(code: String?, error: String?) {
                        Log.e(TAG, "disableDevShare failed $code $error")
                        onFinished?.finished(false)
                    }
                })
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "queryDevShareUserList failed $errorCode $errorMessage")
                onFinished?.finished(false)
            }
        })
    }

    /**
     * Calls handler with the details of the given home or of AppSettings.currentHome. Cached
     * details of the same home are reused unless force is set. The age check divides whole
     * minutes, so 179999 ms gives 2 and is still fresh, while 180000 ms gives 3 and triggers a new
     * request. With no home id at all the method returns without calling handler.
     */
    fun getHomeDetails(forcedHomeId: Long? = null, force: Boolean = false, handler: (Boolean, HomeBean?)->Unit) {
        val homeId = forcedHomeId ?: AppSettings.getInstance(activity).currentHome?.homeId
        if (homeId!=null) {
            val isFreshFor2mins =
                savedHomeBean?.homeId==homeId && (Calendar.getInstance().timeInMillis- lastHomeBeanRequest)/(1000*60)<=2
            val handlerFast = {
                handler(true, savedHomeBean)
                Log.e(TAG, "FAST HANDLER")
            }
            if (isFreshFor2mins && force.not()) {
                handlerFast()
            } else {
                TuyaHomeSdk.newHomeInstance(homeId).getHomeDetail(object : ITuyaHomeResultCallback {
                    override fun onSuccess(bean: HomeBean?) {
                        // Successful fetches refresh the shared cache and its timestamp, which
                        // every instance reads through the companion.
                        savedHomeBean = bean
                        lastHomeBeanRequest = Calendar.getInstance().timeInMillis
                        handler(true, bean)
                    }

                    override fun onError(errorCode: String?, errorMsg: String?) {
                        Log.e(TAG, "getHomeDetail failed $errorCode $errorMsg")
                        handler(false, null)
                    }
                })
            }
        }
    }

    /**
     * Forces the next getHomeDetails call to go to the server by clearing the cache and its
     * timestamp.
     */
    fun resetHomeBean() {
        lastHomeBeanRequest = 0
        savedHomeBean = null
    }

    /**
     * Reports isOnline true only when the details loaded and the device is online in either the
     * owned or the shared list; a device that is not found counts as offline.
     */
    fun checkIfOnline(deviceId: String) {
        getHomeDetails { success, homeBeans ->
            val deviceBean = homeBeans?.deviceList?.firstOrNull { it.devId==deviceId }
            val devBeanShared = homeBeans?.sharedDeviceList?.firstOrNull { it.devId==deviceId }
            onFinished?.isOnline(success
                    && ((deviceBean!=null && deviceBean.isOnline==true)
                    || (devBeanShared!=null && devBeanShared.isOnline==true)))
        }
    }

    /**
     * Sends the device id as a one-element JSON array, so "abc" becomes ["abc"]. The handler gets
     * the new preset id, or 0 on error or when the result is null.
     */
    fun addDNDPreset(startTime: String, endTime: String, deviceID: String, loop: String, handler: (Boolean, Long)->Unit) {
        Log.e(TAG, "addDNDPreset($startTime, $endTime, $deviceID, $loop")
        TuyaHomeSdk.getMessageInstance().addDNDWithStartTime(startTime, endTime, "[\"$deviceID\"]", loop, object : ITuyaDataCallback<Long> {
            override fun onSuccess(result: Long?) {
                Log.e(TAG, "addDNDWithStartTime.onSuccess $result")
                handler(true, result ?: 0)
            }

            override fun onError(code: String?, message: String?) {
                Log.e(TAG, "addDNDWithStartTime.onError $code $message")
                handler(false, 0)
            }
        })
    }

    /**
     * Rewrites the preset with the given timer id using the same single-device array format as
     * addDNDPreset.
     */
    fun editDNDPreset(id: Long, startTime: String, endTime: String, deviceID: String, loop: String, handler: (Boolean)->Unit) {
        Log.e(TAG, "editDNDPreset($id, $startTime, $endTime, $deviceID, $loop")
        TuyaHomeSdk.getMessageInstance().modifyDNDWithTimerId(id, startTime, endTime, "[\"$deviceID\"]", loop, object : ITuyaDataCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                Log.e(TAG, "editDNDPreset.onSuccess $result")
                handler(true)
            }

            override fun onError(code: String?, message: String?) {
                Log.e(TAG, "editDNDPreset.onError $code $message")
                handler(false)
            }
        })
    }

    /**
     * Deletes the preset by timer id; the handler only receives whether the call succeeded.
     */
    fun deleteDNDPresetItem(id: Long, handler: (Boolean)->Unit) {
        TuyaHomeSdk.getMessageInstance().removeDNDWithTimerId(id, object : ITuyaDataCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                handler(true)
            }

            override fun onError(code: String?, message: String?) {
                handler(false)
            }
        })
    }

    /**
     * The server returns presets of every device; the filter keeps those whose devIds string
     * contains deviceID, and a null devIds field excludes the preset. Errors give an empty list.
     */
    fun getDNDPresetList(deviceID: String, handler: (List<DeviceAlarmNotDisturbVO>)->Unit) {
        TuyaHomeSdk.getMessageInstance().getDNDList(object : ITuyaDataCallback<ArrayList<DeviceAlarmNotDisturbVO>> {
            override fun onSuccess(result: ArrayList<DeviceAlarmNotDisturbVO>?) {
                Log.e(TAG, "getDNDList.onSuccess ${result?.size}")
                // only the presets of the given device
                handler(result?.filter { it.devIds?.contains(deviceID) == true } ?: listOf())
            }

            override fun onError(code: String?, message: String?) {
                Log.e(TAG, "getDNDList.onError $code $message")
                handler(listOf())
            }
        })
    }

    /**
     * Always switches the account's device do-not-disturb setting on; there is no path here to
     * switch it off.
     */
    fun setDNDEnabled(handler: (Boolean)->Unit) {
        TuyaHomeSdk.getMessageInstance().setDeviceDNDSetting(true, object: ITuyaDataCallback<Boolean> {
            override fun onSuccess(result: Boolean?) {
                Log.e(TAG, "setDeviceDNDSetting $result")
                handler(true)
            }

            override fun onError(code: String?, message: String?) {
                Log.e(TAG, "setDeviceDNDSetting $message $code")
                handler(false)
            }
        })
    }

    /**
     * message must be a JSON array, otherwise the JSONArray constructor throws JSONException
     * before anything is sent; the device id is taken from the "id" field of its first element, or
     * "<unknown>" when that is missing.
     */
    fun sendFeedback(email: String, message: String, handler: (Boolean)->Unit) {
        val json = JSONArray(message)
        val devId =
            if (json.length()>0 && json.getJSONObject(0).has("id")) json.getJSONObject(0).getString("id") else "<unknown>"
        TuyaHomeSdk.getTuyaFeekback().feedbackManager.addFeedback(message, email, devId, 2, object: ITuyaDataCallback<FeedbackMsgBean>{
            override fun onSuccess(result: FeedbackMsgBean?) {
                Log.e(TAG, "addFeedback onSuccess $result")
                handler(true)
            }

            override fun onError(code: String?, message: String?) {
                Log.e(TAG, "addFeedback onError $code $message")
                handler(false)
            }
        })
    }

    /**
     * Builds a seven-character day mask with a single '1': indexes 0 to 5 set positions 1 to 6,
     * index 6 sets position 0, and any other index gives all zeros.
     */
    fun getLoopByIndex(index: Int) : String {
        return when(index) {
            0->"0100000" // Пн
            1->"0010000" // Вт
            2->"0001000" // Ср
            3->"0000100" // Чт
            4->"0000010" // Пт
            5->"0000001" // Сб
            6->"1000000" // Вс
            else  -> "0000000" // Никогда
        }
    }

    /**
     * Result of the folder lookups; an empty email means no account matched, and folderId -1
     * stands for the root folder.
     */
    data class FolderAndAccount(
        val email: String = "",
        val folderId: Long = 0,
        val deviceName: String = ""
    )

    companion object {
        @Volatile
        var lastHomeBeanRequest: Long = 0
        @Volatile
        var savedHomeBean: HomeBean? = null
        /**
         * Splits a name ending in a single digit in parentheses: "Kitchen (1)" gives ("Kitchen",
         * true) and "Kitchen (0)" gives ("Kitchen", false). "Kitchen (12)" does not match and is
         * returned whole with false. Because .+ is greedy, "A (1) (0)" yields name "A (1)".
         */
        fun getNameAndMinimizedState(complexName: String): Pair<String, Boolean> {
            val regex = Regex("(.+) \\((\\d)\\)")
            val matchResult = regex.find(complexName)
            if (matchResult!=null && matchResult.groupValues.size==3) {
                val (name, minimizedInt) = matchResult.destructured
                val minimized = if (minimizedInt.toInt()==1) true else false
                return Pair(name, minimized)
            } else {
                return Pair(complexName, false)
            }
        }

        /**
         * Inverse of getNameAndMinimizedState: ("Kitchen", true) becomes "Kitchen (1)".
         */
        fun buildNameAndMinimizedState(name: String, minimized:Boolean) :String {
            val minimizedInt = if (minimized) 1 else 0
            return "$name ($minimizedInt)"
        }
    }
}
