/*
 * Runs the final Wi-Fi provisioning step. On start it reads the SSID and password chosen earlier
 * from the host activity, checks that the phone is on that network, and hands the network and DHCP
 * details to the FunSupport quick-config call. A one-second countdown of WAITING_TIME seconds
 * reports failure if no device has answered by zero. The device's serial, MAC and IP arrive
 * through the FunSupport listener, after which successfulConfigure either advances the wizard at
 * once or, for one package name, polls the cloud every ten seconds until the device is seen or the
 * countdown ends. timeLeftSec and the timer are shared between the countdown thread and that
 * polling loop.
 */
package com.zenlero.cloudmanager.easywififragments

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.macStrToLong
import com.sdk.funsdk.funsupport.DeviceWiFiManager
import com.sdk.funsdk.funsupport.FunListeners.OnFunDeviceWiFiConfigListener
import com.sdk.funsdk.funsupport.FunSupport
import com.sdk.funsdk.funsupport.FunWifiPassword
import com.sdk.funsdk.funsupport.utils.MyUtils
import com.sdk.funsdk.funsupport.utils.StringUtils

import java.util.Timer

import kotlin.concurrent.timer

import org.jetbrains.anko.doAsync

class EasyWifiStartConfigStep6 : EasyWifiAbstractFragment(), View.OnClickListener, OnFunDeviceWiFiConfigListener {
    /**
     * Set by the listener callback before success handling, so a countdown that reaches zero after
     * success does not report failure.
     */
    var isConfigSuccesses : Boolean = false
    /**
     * Keeps a restarted fragment from launching a second quick config; it is set only after the
     * SDK call and cleared only in onDestroy.
     */
    private var isConfigStarted: Boolean = false
    /**
     * Decremented on the timer thread and read by the cloud polling loop to decide when to give
     * up.
     */
    private var timeLeftSec:Int = 0
    var timer:Timer? = null
    /**
     * Countdown length in seconds; at one tick per second, 180 gives three minutes.
     */
    private val WAITING_TIME: Int = 180
    var mSSID: String = ""
    var mSSIDPassword: String = ""

    private val TAG = EasyWifiStartConfigStep6::class.qualifiedName



    /**
     * FunSupport calls this once a device has taken the Wi-Fi settings; the non-null asserts make
     * a null serial, MAC or IP throw here.
     */
    override fun onDeviceWiFiConfigSetted(ssn: String?, mac: String?, ip: String?) {
        Log.e(TAG, "onDeviceWiFiConfigSetted. Ssn = " + ssn + ". MAC = " + mac + ".IP = " + ip)
        isConfigSuccesses = true
        successfulConfigure(ssn!!, mac!!, ip!!)

    }

    override fun onClick(v: View?) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.easywifi_start_config_step6, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as EasyWifiAddDeviceActivity).run {
            // Starts the activity's own timer with the same length; its expiry lambda calls
            // stopTimer.
            setTimer(WAITING_TIME, { stopTimer() }, false)
            // Cancels any countdown left from an earlier view before a new one replaces it.
            this@EasyWifiStartConfigStep6.timer?.cancel()
            timeLeftSec = WAITING_TIME
            // kotlin.concurrent.timer runs this block on a background thread every 1000 ms with no
            // initial delay, so the first tick already leaves 179.
            timer = timer(initialDelay = 0, period = 1000)
            {
                timeLeftSec--
                Log.d(TAG, "seconds left = " + timeLeftSec)
                // Only the exact zero reading ends the countdown, and UI work is posted to the
                // main thread because this block runs off it.
                if (timeLeftSec == 0) {
                    timer?.cancel()  //remove timer anyway
                    if(!isConfigSuccesses) {
                        this@EasyWifiStartConfigStep6.activity?.runOnUiThread {
                            kotlin.run {
                                stopQuickSetting()
                                failConfigure()
                            }
                        }
                    }
                }
            }


        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while the device is being provisioned.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The fragment instance survives configuration changes, so isConfigStarted and the timer
        // keep their values across rotation.
        retainInstance = true
    }

    override fun onStart() {
        (activity as EasyWifiAddDeviceActivity).run {
            // Read on every start, so the latest values entered in earlier steps are the ones
            // sent.
            mSSID = currentSSID
            mSSIDPassword = currentSSIDPassword
        }
        if (!isConfigStarted) {
            startQuickSetting()
        }
        super.onStart()
    }

    override fun onResume() {
        // Configuration callbacks reach this fragment only between onResume and onPause.
        FunSupport.getInstance().registerOnFunDeviceWiFiConfigListener(this)
        super.onResume()
    }

    override fun onPause() {
        FunSupport.getInstance().removeOnFunDeviceWiFiConfigListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Stops the SDK broadcast, cancels the countdown and resets the state, so a new instance
        // starts from scratch.
        stopQuickSetting()
        timer?.cancel()  //remove timer
        timeLeftSec = 0
        isConfigStarted = false
        super.onDestroy()
    }
    private fun startQuickSetting() {
        Log.d(TAG, "startQuickSetting")

        isConfigSuccesses = false
        try {
            val connectManager: WifiManager = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo: WifiInfo? = connectManager.connectionInfo
            val dhcpInfo: DhcpInfo?  = connectManager.dhcpInfo

            if (null == connectionInfo) {
                failConfigure()
                return
            }
            // WifiInfo.ssid normally comes wrapped in double quotes, so they are stripped before
            // the comparison with mSSID.
            val sSsid: String = connectionInfo.ssid.replace("\"", "")

            if (StringUtils.isStringNULL(sSsid)) {
                failConfigure()
                return
            } else {
                // A wrong network shows a toast and returns without reporting failure or marking
                // the config started, so a later onStart tries again or the countdown reports
                // failure.
                if (!sSsid.equals(mSSID)) {
                    Toast.makeText(context, "you connected to wrong wifi network", Toast.LENGTH_LONG).show()
                    return
                }

            }
            // The scan result's capabilities string is what the encryption type is derived from.
            val curScanResult: ScanResult? = DeviceWiFiManager.getInstance(context).getCurScanResult(sSsid)
            if (null == curScanResult) {
                failConfigure()
                return
            }
            val encrypPassType: Int = MyUtils.getEncrypPasswordType(curScanResult.capabilities)

            val sPass: String = mSSIDPassword
            // Only an encryption type of 0 allows an empty password.
            if (0 != encrypPassType) {     //type==0 means no password
                if (StringUtils.isStringNULL(sPass)) {
                    failConfigure()
                    return
                }
            }
            val sPwdSend = StringBuffer()
            // For SSID Home, an empty password and type 0, this builds "S:HomeP:T:0".
            sPwdSend.append("S:").append(sSsid).append("P:").append(sPass).append("T:").append(encrypPassType)
            // A zero netmask from DHCP is replaced by a /24 default.
            val subMask: String = if (dhcpInfo != null && 0 == dhcpInfo.netmask) "255.255.255.0" else MyUtils.formatIpAddress(dhcpInfo?.netmask!!)
            val ssidMac: String? = connectionInfo.macAddress
            val sQrContent = StringBuffer()
            // Builds a space-separated key:value list of gateway, IP, mask, both DNS servers and
            // the phone's MAC, which is passed as the SDK's third argument.
            sQrContent.append("gateway:").append(MyUtils.formatIpAddress(dhcpInfo!!.gateway)).append(" ")
                    .append("ip:").append(MyUtils.formatIpAddress(dhcpInfo.ipAddress)).append(" ")
                    .append("submask:").append(subMask).append(" ")
                    .append("dns1:").append(MyUtils.formatIpAddress(dhcpInfo.dns1)).append(" ")
                    .append("dns2:").append(MyUtils.formatIpAddress(dhcpInfo.dns2)).append(" ")
                    .append("mac:").append(ssidMac).append(" ")
            FunSupport.getInstance().startWiFiQuickConfig(sSsid, sPwdSend.toString(), sQrContent.toString(), MyUtils.formatIpAddress(dhcpInfo.gateway), encrypPassType, 0, ssidMac, -1)
            FunWifiPassword.getInstance().saveWifiPassword(sSsid, sPass)
            isConfigStarted = true
        } catch (e: Exception) {
            stopQuickSetting()
            failConfigure()
            e.printStackTrace()
        }

    }

    /**
     * Shows the error through the host activity, and does nothing once the fragment is detached.
     */
    fun failConfigure() {
        if (activity != null) {
            (activity as EasyWifiAddDeviceActivity).setError(R.string.wizards_common_configuration_failed)
        }
    }

    private fun successfulConfigure(ssn:String , mac: String, ip:String) {
        Log.d(TAG, "successful configure.IP = $ip")
        // The broadcast is stopped as soon as a device has answered.
        stopQuickSetting()
        var act= activity as EasyWifiAddDeviceActivity?

        if (act!=null){
            // Both outcomes post to the UI thread because they can run from the SDK callback or
            // the background polling loop. On success, the device's IP, MAC and serial are stored
            // on act.dev before act.next().
            val success = {act.runOnUiThread {
                    act.stopTimer()
                    timer?.cancel()
                    act.dev.addressIP = ip
                    act.dev.addressMAC = mac
                    act.dev.addressID = ssn
                    act.next()
                }
            }

            val failure = {resId: Int ->
                act.runOnUiThread {
                    timer?.cancel()
                    act.stopTimer()
                    act.setError(resId)
                }
            }


            // Only one package name waits for the cloud to see the device; every other package
            // advances immediately.
            if (act.packageName != "com.zenlero.pro") {
                success.invoke()
            } else {
                // poll the cloud until the device shows up or the wait time runs out
                doAsync {
                    do {
                        val err = probeDevice(act, mac)
                        Log.e(TAG, "probeDevice error = " + err + " timeLeftSec = " + timeLeftSec)
                        // Maps the probe result to a status: SUCCESS gives 1, not-registered gives
                        // 2, any other error gives 0 and null gives -1.
                        val status = err?.let {
                            when (it) {
                                CloudError.SUCCESS -> 1
                                CloudError.DEVICE_4000_NOT_REGISTERED -> 2
                                else -> 0
                            }
                        } ?: -1
                        if (status == 1) {
                            success.invoke()
                            break
                        } else if (status == 2){
                            // Statuses other than success only end the loop once the countdown has
                            // reached zero; before that the probe is retried.
                            if (timeLeftSec == 0) {
                                failure.invoke(R.string.devices_firmware_errors_cannot_upgrade_not_registered_device)
                                break
                            }
                        } else {
                            if (timeLeftSec == 0) {
                                failure.invoke(R.string.devices_firmware_errors_service_is_not_reachable)
                                break
                            }
                        }

                        // With the full 180 s remaining and ten-second sleeps, this allows roughly
                        // 18 probes.
                        val repeat = timeLeftSec > 0
                        Thread.sleep(10000)
                        if (!repeat) {
                            break
                        }
                    } while (true)
                }
            }
        }
    }

    /**
     * Blocking Retrofit execute, so it is called from doAsync. It returns the body's error code
     * mapped through CloudError.getByValue, or UNKNOWN on an HTTP error, an empty body or an
     * exception.
     */
    private fun probeDevice(act: EasyWifiAddDeviceActivity, mac:String): CloudError? {
        try {
            val resp = CloudApiManager.getInstance(act).zenleroAPI.probeDevice(DeviceHwidRequest(macStrToLong(mac))).execute()
            if (resp.isSuccessful) {
                resp.body()?.let {
                    return CloudError.getByValue(it.error_code)
                }
            }
        }
        catch (e: Exception) {
            Log.e(TAG,"probeDevice exception = " + e)
        }
        return CloudError.UNKNOWN
    }

    /**
     * Called on success, on timeout, after setup exceptions and in onDestroy.
     */
    fun stopQuickSetting() {
        FunSupport.getInstance().stopWiFiQuickConfig();
    }
}
