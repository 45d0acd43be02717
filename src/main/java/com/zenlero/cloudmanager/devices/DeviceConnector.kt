/*
 * Connects to one device from the device tree, picking the route from its stored data and
 * reporting the outcome through an optional ConnectionListener. connect moves the work off the
 * calling thread, then sends cloud items and MAC entries through tryCloudAPI, which asks the cloud
 * API about the MAC and, on a hit, writes the SDK code and device type into dev. A
 * ConnectionChecker then tries the link, and for MAC routes its BeforeConnectCallback gets the
 * address and port from MacResolver first. Every path writes its results straight into the shared
 * DeviceItem, and on success onConnected fills in the port, channels and device type.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import com.app.jagles.view.JAGLDisplay
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.macStrToLong
import org.jetbrains.anko.doAsync
import java.io.IOException

/**
 * Automatically selects way of connection (Zenlero ID, MAC, IP etc) and SDK (Funsdk, WifiKit etc)
 */
class DeviceConnector(val dev: DeviceItem, val act: Activity, private val wifiView: JAGLDisplay?, val connectionListener: ConnectionListener?) {

    /**
     * The numeric type gives each error a stable code, 1 to 5, apart from its ordinal.
     */
    enum class ConnectionError(var type: Int) {
        UNKNOWN_ERROR(1), // unknown error, connection failed
        UNKNOWN_SDK(2), // this device is not supported
        WRONG_CREDENTIALS(3), // Wrong credentials
        NO_CONNECTION(4),
        MAC_OFFLINE(5) // If device offline by mac address
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the callbacks it
     * needs.
     */
    interface ConnectionListener {
        /**
         * Connection failed with the given error
         */
        fun onError(connectionError: ConnectionError) {}

        /**
         * Connection is successfully established, turn to success view
         */
        fun onConnected(sdkType: SdkType) {}
        fun connectionStart(connection: DeviceConnection?) {}
        fun onConnect(listener: IDevice.OnStateConnectionListener?, connection: DeviceConnection?) {}
    }

    /**
     * All work runs on an Anko background thread, so tryCloudAPI's blocking network call never
     * runs on the caller's thread.
     */
    fun connect() {
        doAsync {
            try {
                if (dev is CloudDeviceItem) {
                    cloudConnect()
                } else {
                    localConnect()
                }
            } catch (e: IOException) {
                connectionListener?.onError(ConnectionError.NO_CONNECTION)
            }
        }
    }

    private fun localConnect() {
        // The connection type is a plain Int compared against ConnectionType codes, so any value
        // outside IP, ID and MAC ends up as UNKNOWN_SDK.
        when(dev.connectionType) {
            ConnectionType.IP.type-> checkConnectionIP()
            ConnectionType.ID.type-> checkConnectionZenleroID()
            ConnectionType.MAC.type-> {
                if (tryCloudAPI()) {
                    // Device exists in a database of cloud api. Try connecting with given sdk
                    checkConnectionBySdk()
                } else {
                    // Unfortunately device with a given mac is not found in a database of cloud api
                    checkConnectionMac()
                }
            }
            else-> connectionListener?.onError(ConnectionError.UNKNOWN_SDK)
        }
    }

    /**
     * A cloud item can only be reached through an SDK the cloud API knows. A miss is reported as
     * UNKNOWN_SDK with no local fallback.
     */
    private fun cloudConnect() {
        if (tryCloudAPI()) {
            checkConnectionBySdk()
        } else {
            connectionListener?.onError(ConnectionError.UNKNOWN_SDK)
        }
    }

    /**
     * Known device is tried to be connected with given sdk (received from cloud API)
     */
    private fun checkConnectionBySdk() {
        // The stored IP and port are only a starting point, because beforeConnect replaces them
        // with the address MacResolver resolves for the MAC.
        val checker = ConnectionChecker(dev.addressIP, dev.mediaPort, dev.login, dev.password, act, wifiView)

        val instance = MacResolver.getInstance(act)
        checker.beforeConnectCallback = object : ConnectionChecker.BeforeConnectCallback {
            override fun beforeConnect(obj: ConnectionChecker, sdk: SdkType): Boolean {
                // Any earlier resolver session for this MAC is closed before a new one opens for
                // the chosen SDK. The result must equal SUCCESS, or the callback returns false.
                instance.closeConnection(dev.addressMAC)
                val result = instance.initConnection(dev.addressMAC, 1, sdk)
                if (result == MacResolver.MacResolverError.SUCCESS.type) {
                    val connection = instance.getConnection(dev.addressMAC)
                    obj.ip = connection?.ip!!
                    obj.port = connection.port
                }
                return result == MacResolver.MacResolverError.SUCCESS.type
            }
        }
        checker.onStateChangeListener = object : ConnectionChecker.OnStateChangedListener {
            override fun onStateChanged(state: ConnectionState, sdk: SdkType, devInfo: LoginDeviceInfo?) {
                when (state) {
                    ConnectionState.CONNECTED -> {
                        onConnected(sdk, devInfo)
                    }
                    // The SDK that reached the device is stored even though the login failed, so
                    // dev keeps the protocol that answered.
                    ConnectionState.WRONG_CREDENTIAL -> {
                        dev.sdkType = sdk.type
                        connectionListener?.onError(ConnectionError.WRONG_CREDENTIALS)
                    }
                    ConnectionState.NO_CONNECTION -> connectionListener?.onError(ConnectionError.NO_CONNECTION)
                    else -> connectionListener?.onError(ConnectionError.NO_CONNECTION)
                }
                // The resolver session is closed after every reported state, but only when the
                // device's own connection type is MAC.
                if (dev.connectionType == ConnectionType.MAC.type)
                    MacResolver.getInstance(act).closeConnection(dev.addressMAC)
            }
        }
        // getSdkTypeFromInt receives the SDK code that tryCloudAPI just stored in dev.sdkType.
        checker.checkGivenSdkOnly(getSdkTypeFromInt(dev.sdkType))
    }

    /*
     * Connects with a given by user device by its IP address
     */
    private fun checkConnectionIP() {
        // Unlike the MAC routes, no beforeConnect callback is set, so the checker uses the IP and
        // media port exactly as the user entered them.
        val checker = ConnectionChecker(dev.addressIP, dev.mediaPort, dev.login, dev.password, act, wifiView)
        checker.onStateChangeListener = object : ConnectionChecker.OnStateChangedListener {
            override fun onStateChanged(state: ConnectionState, sdk: SdkType, devInfo: LoginDeviceInfo?) {
                when (state) {
                    ConnectionState.CONNECTED -> {
                        onConnected(sdk, devInfo)
                    }
                    ConnectionState.WRONG_CREDENTIAL -> {
                        dev.sdkType = sdk.type
                        connectionListener?.onError(ConnectionError.WRONG_CREDENTIALS)
                    }
                    ConnectionState.NO_CONNECTION -> connectionListener?.onError(ConnectionError.NO_CONNECTION)
                    else -> connectionListener?.onError(ConnectionError.NO_CONNECTION)
                }
                if (dev.connectionType == ConnectionType.MAC.type)
                    MacResolver.getInstance(act).closeConnection(dev.addressMAC)
            }
        }
        // checkConnection is called here without a given SDK, unlike checkConnectionBySdk, which
        // restricts the checker to one SDK.
        checker.checkConnection()
    }

    /*
     * Connects with a given by user device by Zenlero ID
     * Tries to use Fun SDK
     */
    private fun checkConnectionZenleroID() {
        // A Zenlero ID always goes through Fun SDK. mediaPort is reset to 0 so that onConnected
        // sets the Fun SDK default port 34567.
        dev.sdkType = SdkType.FUN.type
        dev.mediaPort = 0
        // The Zenlero ID is passed in the address slot where the other routes pass an IP.
        val checker = ConnectionChecker(dev.addressID, dev.mediaPort, dev.login, dev.password, act, wifiView)
        checker.onStateChangeListener = object : ConnectionChecker.OnStateChangedListener {
            override fun onStateChanged(state: ConnectionState, sdk: SdkType, devInfo: LoginDeviceInfo?) {
                when (state) {
                    ConnectionState.CONNECTED -> {
                        dev.channels = devInfo?.channels ?: 0
                        // Fun SDK is reported whatever sdk value the checker passes back.
                        // onConnected then sets the channels again and picks the device type from
                        // them.
                        onConnected(SdkType.FUN, devInfo)
                    }
                    // A credential rejection on this path is reported as WRONG_CREDENTIALS.
                    ConnectionState.WRONG_CREDENTIAL -> connectionListener?.onError(ConnectionError.WRONG_CREDENTIALS)
                    ConnectionState.NO_CONNECTION -> connectionListener?.onError(ConnectionError.NO_CONNECTION)
                    else -> connectionListener?.onError(ConnectionError.NO_CONNECTION)
                }
            }
        }
        // The checker is limited to Fun SDK, which matches the sdkType forced above.
        checker.checkConnectionFunOnly()
    }

    /*
     * Checks if there is a mac address in cloud database
     */
    private fun tryCloudAPI(): Boolean {
        // The MAC string is turned into a Long hardware id, and execute() blocks until the
        // response arrives. A network failure throws IOException, which reaches the catch in
        // connect.
        val resp = CloudApiManager.getInstance(act).zenleroAPI.probeDevice(DeviceHwidRequest(macStrToLong(dev.addressMAC))).execute()
        if (resp.isSuccessful) {
            val body = resp.body()
            // A hit needs error_code 0 and a non-zero device_udid. A successful response with udid
            // 0 is treated like a miss.
            if (body?.error_code == 0 && body.device_udid != 0) {
                // The device_udid returned by the cloud is stored directly as the SDK code.
                dev.sdkType = body.device_udid
                dev.deviceType = body.device_type
                return true
            }
        }
        return false
    }

    /*
     * Called only if cloudapi does NOT contain given mac address
     */
    private fun checkConnectionMac() {
        // Fun SDK is set first so that dev has an SDK type while the checker runs. A result from
        // the checker then overwrites it.
        dev.sdkType = SdkType.FUN.type // firstly try with funsdk
        val instance = MacResolver.getInstance(act)
        // This first call only checks that the MAC resolves at all, using the resolver's default
        // arguments. Each SDK attempt then reopens the session in beforeConnect.
        if (instance.initConnection(dev.addressMAC) == MacResolver.MacResolverError.SUCCESS.type) {
            // The empty IP and port 0 are placeholders. beforeConnect fills in obj.ip and obj.port
            // before each attempt.
            val checker = ConnectionChecker("", 0, dev.login, dev.password, act, wifiView)
            checker.beforeConnectCallback = object : ConnectionChecker.BeforeConnectCallback {
                override fun beforeConnect(obj: ConnectionChecker, sdkType: SdkType): Boolean {
                    instance.closeConnection(dev.addressMAC)
                    val result = instance.initConnection(dev.addressMAC, 1, sdkType)
                    if (result == MacResolver.MacResolverError.SUCCESS.type) {
                        val connection = instance.getConnection(dev.addressMAC)
                        obj.ip = connection?.ip!!
                        obj.port = connection.port
                    }
                    return result == MacResolver.MacResolverError.SUCCESS.type
                }
            }
            checker.onStateChangeListener = object : ConnectionChecker.OnStateChangedListener {
                override fun onStateChanged(state: ConnectionState, sdk: SdkType, devInfo: LoginDeviceInfo?) {
                    when (state) {
                        ConnectionState.CONNECTED -> onConnected(sdk, devInfo)
                        ConnectionState.WRONG_CREDENTIAL -> {
                            dev.sdkType = sdk.type
                            connectionListener?.onError(ConnectionError.WRONG_CREDENTIALS)
                        }
                        // On this route an unreachable device is reported as UNKNOWN_SDK rather
                        // than NO_CONNECTION, because the MAC resolved but no SDK could connect.
                        ConnectionState.NO_CONNECTION -> connectionListener?.onError(ConnectionError.UNKNOWN_SDK)
                        else -> connectionListener?.onError(ConnectionError.UNKNOWN_SDK)
                    }

                    // The resolver session is closed on another background thread after every
                    // state change, whatever the device's connection type.
                    doAsync {
                        instance.closeConnection(dev.addressMAC)
                    }
                }
            }
            checker.checkConnection()
        } else {
            // When the MAC does not resolve, the SDK type is reset to UNKNOWN, which also undoes
            // the Fun SDK default set above.
            dev.sdkType = SdkType.UNKNOWN.type
            connectionListener?.onError(ConnectionError.MAC_OFFLINE)
        }
    }

    /**
     * Example: 0 or a negative count gives UNKNOWN, 1 gives IPCAM, and 4 gives DVR. The else
     * branch can never run, because the three conditions cover every Int.
     */
    private fun getDeviceTypeByChannels(channels: Int): Int {
        return when {
            channels <= 0 -> DeviceType.UNKNOWN.type
            channels == 1 -> DeviceType.IPCAM.type
            channels > 1 -> DeviceType.DVR.type
            else -> DeviceType.UNKNOWN.type
        }
    }

    /**
     * The default port is applied only when mediaPort is still 0, so a port given by the user or
     * found earlier is kept. Example: a Fun SDK device from the Zenlero ID route arrives with port
     * 0 and leaves with 34567.
     */
    internal fun onConnected(sdk: SdkType, devInfo: LoginDeviceInfo?) {
        when (sdk) {
            SdkType.FUN -> {
                dev.sdkType = sdk.type
                if (dev.mediaPort == 0)
                    dev.mediaPort = 34567
                dev.channels = devInfo?.channels ?: 0
                dev.deviceType = getDeviceTypeByChannels(dev.channels)
                connectionListener?.onConnected(sdk)
            }
            SdkType.WIFIKIT -> {
                dev.sdkType = sdk.type
                if (dev.mediaPort == 0)
                    dev.mediaPort = 80
                dev.channels = devInfo?.channels ?: 0
                // WifiKit devices are always marked DVR, whatever their channel count.
                dev.deviceType = DeviceType.DVR.type
                connectionListener?.onConnected(sdk)
            }
            SdkType.ZENO -> {
                dev.sdkType = sdk.type
                if (dev.mediaPort == 0)
                    dev.mediaPort = 8000
                dev.channels = devInfo?.channels ?: 0
                dev.deviceType = getDeviceTypeByChannels(dev.channels)
                connectionListener?.onConnected(sdk)
            }
            SdkType.RS -> {
                dev.sdkType = sdk.type
                if (dev.mediaPort == 0)
                    dev.mediaPort = 9988
                dev.channels = devInfo?.channels ?: 0
                dev.deviceType = getDeviceTypeByChannels(dev.channels)
                connectionListener?.onConnected(sdk)
            }
            else -> {
                // For any other SDK, the port and the device type from the cloud are left
                // unchanged, and channels are set only when the device is already known to be an
                // IP camera.
                dev.sdkType = sdk.type
                // if connection is established by connecting to ip cam
                if (dev.deviceType == DeviceType.IPCAM.type) {
                    dev.channels = 1
                }
                connectionListener?.onConnected(sdk)
            }
        }
    }

}
