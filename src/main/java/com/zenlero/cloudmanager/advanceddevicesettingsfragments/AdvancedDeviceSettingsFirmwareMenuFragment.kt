/*
 * Shows a device's firmware status on the advanced settings screen and opens the firmware upgrade
 * screen. When the view is created it resets the status panel and registers a settings listener on
 * the host's device interface. It then either probes the cloud by the device's MAC on a background
 * thread or asks the device for its version directly. A probe that returns a known board goes on
 * to getFirmwareInfo, which queries the firmware service and compares release dates; an unknown
 * board falls back to the device's own report. Every outcome ends in setError, which moves to the
 * UI thread and sets icon, text, colour, code field and button from a string-resource id.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.DeviceFirmwareUpgradeActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.firmware.FirmwareUtils
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import java.text.SimpleDateFormat

/**
 * Every method casts activity to AdvancedDeviceSettingsActivity and uses its currentDev,
 * devInterface and loading animation, so the fragment only works inside that host.
 */
class AdvancedDeviceSettingsFirmwareMenuFragment : AdvancedDeviceSettingsFragmentAbstract() {
    /**
     * This is the tag for every Log.e call in the class, set to the fully qualified class name.
     */
    val TAG = AdvancedDeviceSettingsFirmwareMenuFragment::class.qualifiedName

    // Error shown when the device reports its firmware version; -1 falls back to the "upgrade by IP" message
    private var onFirmwareVersionError = -1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.advanced_device_settings_firmware_menu_fragment,
                container,
                false
        )
    }

    /**
     * The order of steps matters: the button is wired, the panel is reset, and the listener is
     * installed before either branch below can call requestFirmwareVersion, whose reply arrives
     * through that listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! on currentDev throws if the host has no device. The connection extra is null when
        // devInterface is null.
        requireView().findViewById<Button>(R.id.update_firmware_button).setOnClickListener {
            val act = activity as AdvancedDeviceSettingsActivity
            val intent = Intent(act, DeviceFirmwareUpgradeActivity::class.java)
            intent.putExtra("curent_device_intent_name", act.currentDev!!)
            intent.putExtra(
                    "device_connection_intent_name",
                    act.devInterface?.getConnection()
            )

            // Here we need to call startActivityForResult instead
            // To determine when user finishes work with firmware upgrade
            // and establish connection
            startActivityForResult(intent, 1)
        }

        // Id 0 matches no string resource, so it takes the else branch: the info layout is shown,
        // the icon, code field and button are hidden, the text is cleared, and the loading
        // animation is left running.
        setError(0, "")

        // This returns early when the fragment is no longer attached, because the nullable cast
        // then gives null.
        val act = (activity as AdvancedDeviceSettingsActivity?) ?: return
        act.startLoadingAnimation()
        // The same listener serves both the direct path and the cloud probe's "Unknown" board
        // fallback, so the fields it reads must be set before the request is made.
        act.devInterface?.setSettingsListener(object : IDevice.SettingsListener {
            // A failed read shows the config-read error with an empty code and stops the
            // animation.
            override fun onFailed() {
                Log.e(TAG, "Cannot get fw version")
                setError(R.string.devices_settings_config_read_config_error, "")
                act.stopLoadingAnimation()
            }

            override fun onFirmwareVersion(fwVersion: String, fwDate: String) {
                val devDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                // The device date is parsed with its time and re-rendered as yyyyMMdd. For
                // example, version "42" gives "U.1.B.42.S." followed by the eight date digits. The
                // parse throws if fwDate does not match the pattern.
                val firmwareDeviceVersion = "U.1.B." + fwVersion + ".S." + SimpleDateFormat(
                        "yyyyMMdd"
                ).format(devDateFormat.parse(fwDate))

                // The field is still -1 on the direct path. On the cloud path it holds
                // upgrade-available, set just before the request.
                if (onFirmwareVersionError == -1) {
                    setError(
                            R.string.devices_firmware_errors_cannot_upgrade_device_by_ip_address,
                            firmwareDeviceVersion
                    )
                } else {
                    setError(onFirmwareVersionError, firmwareDeviceVersion)
                }
            }
        })

        // The cloud probe needs a non-empty MAC that converts to a positive number. An empty MAC,
        // or one whose value is 0 or less, makes the app ask the device itself.
        if (act.currentDev!!.addressMAC.isNotEmpty()
                && macStrToLong(act.currentDev!!.addressMAC) > 0
        ) {
            // The probe makes a blocking network call, so it must not run on the main thread.
            doAsync {
                getProbeDeviceFirmwareInfo()
            }
        } else {
            // Setting the field back to -1 makes the direct path always end on the "upgrade by IP
            // address" message, whatever an earlier probe left behind.
            onFirmwareVersionError = -1
            act.devInterface?.requestFirmwareVersion()
        }
    }

    /**
     * This builds the display code from the cloud's probe data and asks the firmware service about
     * it. It reports service-unreachable on an empty reply, not-found when the JSON array has no
     * first element, and otherwise actual or upgrade-available depending on whether the release
     * dates match.
     */
    fun getFirmwareInfo(
            fwVersion: String, fwDate: String, fwStamp: String, deviceUDID: Int, cloudModule: String
    ) {
        val act = (activity as AdvancedDeviceSettingsActivity?) ?: return
        // The work runs in doAsync, so the caller returns at once and results reach the UI only
        // through setError.
        doAsync {
            val helper = FirmwareUtils(act)
            // Example: UDID 7, version "42", stamp "S1" and module "cm" give
            // "U.7.B.42.S.S1.C.cm.D." followed by the yyyyMMdd date. Here fwDate is read as
            // date-only "yyyy-MM-dd", unlike the device path.
            val dev =
                    "U." + deviceUDID + ".B." + fwVersion + ".S." + fwStamp + ".C." + cloudModule +
                            ".D." + SimpleDateFormat("yyyyMMdd").format(
                            SimpleDateFormat(
                                    "yyyy-MM-dd"
                            ).parse(fwDate)
                    )
            Log.e(TAG, dev)
            if (dev.isEmpty()) {
                setError(R.string.devices_firmware_errors_service_is_not_reachable, dev)
                return@doAsync
            }

            Log.e(TAG, dev.toString())
            // The service is queried by UDID, board version, stamp and the vendor name from
            // AppSettings. The code string built above is only used for display.
            val responseStr = helper.postRequest(
                    deviceUDID,
                    fwVersion,
                    fwStamp,
                    AppSettings.getInstance(act).firmwareVendorName
            )

            if (responseStr.isEmpty()) {
                Log.e(TAG, "Cannot receive pbi url")
                setError(R.string.devices_firmware_errors_service_is_not_reachable, dev)
                return@doAsync
            }

            // JSONArray throws if the reply is not a JSON array.
            val ja = JSONArray(responseStr)

            // isNull(0) is true both for an empty array and for a JSON null at index 0, so "[]"
            // leads to firmware-not-found.
            if (ja.isNull(0)) {
                setError(R.string.devices_firmware_errors_firmware_not_found, dev)
                Log.e(TAG, "Cannot receive pbi url responseJson = $responseStr")
                return@doAsync
            }

            Log.e(TAG, responseStr.toString())

            val fwAPIFormat = SimpleDateFormat("yyyy-MM-dd")
            val devFormat = SimpleDateFormat("yyyy-MM-dd")


            // Both dates are parsed with the same date-only pattern, so they compare equal exactly
            // when they name the same calendar day.
            val firmwareDeviceDate = devFormat.parse(fwDate)
            val firmwareAPIDate =
                    fwAPIFormat.parse(helper.getFirmwareDateFromJson(responseStr))

            Log.e(
                    TAG,
                    "device date[$firmwareDeviceDate] firmwareAPIDate[$firmwareAPIDate] isOk? ${firmwareDeviceDate == firmwareAPIDate}"
            )

            // A matching date shows the up-to-date state with the upgrade button disabled. Any
            // difference, older or newer, shows upgrade-available.
            if (firmwareDeviceDate == firmwareAPIDate) {
                setError(R.string.devices_firmware_warnings_actual_firmware, dev)
            } else {
                setError(R.string.devices_firmware_warnings_upgrade_available, dev)
            }
        }
    }


    /**
     * This runs on the doAsync thread from onViewCreated, because call.execute() is Retrofit's
     * synchronous call. A SUCCESS result always returns early. An unsuccessful HTTP status, an
     * empty body or any other error code falls through to the package check below.
     */
    fun getProbeDeviceFirmwareInfo() {
        val act = (activity as AdvancedDeviceSettingsActivity?) ?: return
        act.startLoadingAnimation()
        // The MAC string is turned into a number and sent as the hardware id of the probe request.
        val req = macStrToLong(act.currentDev!!.addressMAC)
        val call =
                CloudApiManager.getInstance(act).zenleroAPI.probeDevice(DeviceHwidRequest(req))
        // Any exception from the network call is shown as service-unreachable with an empty code,
        // and the method stops.
        val response = try {
            call.execute()
        } catch (e: Exception) {
            Log.e(TAG, "Probe request failed", e)
            setError(R.string.devices_firmware_errors_service_is_not_reachable, "")
            return
        }
        if (response.isSuccessful) {
            val response1 = response.body()
            if (response1 != null) {
                // The numeric error_code is mapped to a CloudError, and only SUCCESS goes on.
                val er = CloudError.getByValue(response1.error_code)
                if (er == CloudError.SUCCESS) {
                    // For a board reported as "Unknown", the field is set before
                    // requestFirmwareVersion so that the listener's reply shows upgrade-available
                    // with the device's own code.
                    if (response1.firmware_board == "Unknown") {
                        onFirmwareVersionError =
                                R.string.devices_firmware_warnings_upgrade_available
                        act.devInterface?.requestFirmwareVersion()
                    } else {
                        // A known board goes on to getFirmwareInfo, which starts another
                        // background task.
                        getFirmwareInfo(
                                response1.firmware_board,
                                response1.firmware_date,
                                response1.firmware_stamp,
                                response1.device_udid,
                                response1.cloud_module_name
                        )
                    }
                    return
                }
            }
        }
        // Only the "com.zenlero.pro" package reports an unregistered device. Other packages leave
        // the view unchanged here.
        if (act.packageName == "com.zenlero.pro") {
            setError(R.string.devices_firmware_errors_cannot_upgrade_not_registered_device, "")
        }
    }

    /**
     * This can be called from any thread, because it posts to the UI thread. It first writes
     * fwVersion into the code field, then sets visibility, icon, text and button state for
     * errorId. Ids are string resources; 0 and any unlisted id fall into the else branch.
     */
    fun setError(errorId: Int, fwVersion: String) {
        val act = (this.activity as AdvancedDeviceSettingsActivity?) ?: return
        act.runOnUiThread {
            // Dots are shown as dashes, so "U.1.B.42" is displayed as "U-1-B-42". If the
            // fragment's view is gone, this step is skipped.
            view?.findViewById<AppCompatEditText>(R.id.cloud_fw_code_text)?.setText(
                    fwVersion.replace(".", "-")
            )
            // The activity is read again inside the runnable because the fragment may have
            // detached by the time the post runs.
            val self = (this.activity) ?: return@runOnUiThread
            val color: Int
            // color is declared without an initializer, so every branch must assign it before the
            // tinting below.
            when (errorId) {
                -1 -> {
                    // For -1 the info layout is hidden, and a success icon, the code field and an
                    // enabled button are shown with empty status text.
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.GONE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.VISIBLE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.VISIBLE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = true
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.success)
                    self.findViewById<TextView?>(R.id.status_text)?.text = ""
                    color = ContextCompat.getColor(self, R.color.drawable_default_color)
                }

                // Upgrade-available is the only string id that leaves the upgrade button enabled.
                // It uses the warning icon in the error colour.
                R.string.devices_firmware_warnings_upgrade_available -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.VISIBLE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.VISIBLE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = true
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.warning)
                    color = ContextCompat.getColor(self, R.color.error_color)
                    self.findViewById<TextView?>(R.id.status_text)
                    ?.setText(R.string.devices_firmware_warnings_upgrade_available)
                }

                // For up-to-date firmware the button stays visible but disabled, with the success
                // icon in the default colour.
                R.string.devices_firmware_warnings_actual_firmware -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.VISIBLE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.VISIBLE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.success)
                    self.findViewById<TextView?>(R.id.status_text)
                    ?.setText(R.string.devices_firmware_warnings_actual_firmware)
                    color = ContextCompat.getColor(self, R.color.drawable_default_color)
                }

                // For a read failure the code field and button are hidden, since no version is
                // known.
                R.string.devices_settings_config_read_config_error -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.GONE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.GONE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    self.findViewById<ImageView?>(R.id.status_image)?.setImageResource(R.drawable.wrong)
                    color = ContextCompat.getColor(self, R.color.error_color)
                    self.findViewById<TextView?>(R.id.status_text)
                    ?.setText(R.string.devices_settings_config_read_config_error)
                }

                R.string.devices_firmware_errors_cannot_upgrade_not_registered_device -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.GONE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.VISIBLE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.wrong)
                    color = ContextCompat.getColor(self, R.color.error_color)
                    // The literal "$brand_name" in the resource text is replaced with the brand
                    // name from AppSettings.
                    self.findViewById<TextView?>(R.id.status_text)?.text = self
                            .getString(R.string.devices_firmware_errors_cannot_upgrade_not_registered_device)
                            .replace(
                                    "\$brand_name",
                                    AppSettings.getInstance(act).brandName
                            )
                }

                // For a device without a usable MAC the code field is hidden and the button is
                // shown disabled.
                R.string.devices_firmware_errors_cannot_upgrade_device_by_ip_address -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.GONE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.VISIBLE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.wrong)
                    color = ContextCompat.getColor(self, R.color.error_color)
                    self.findViewById<TextView?>(R.id.status_text)
                    ?.setText(R.string.devices_firmware_errors_cannot_upgrade_device_by_ip_address)
                }

                // For not-found the code field stays visible so the user sees which code was
                // looked up, but the button is hidden.
                R.string.devices_firmware_errors_firmware_not_found -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.VISIBLE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.GONE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.wrong)
                    color = ContextCompat.getColor(self, R.color.error_color)
                    self.findViewById<TextView?>(R.id.status_text)
                    ?.setText(R.string.devices_firmware_errors_firmware_not_found)
                }

                // For service-unreachable the code field stays visible and the button is hidden,
                // as with not-found.
                R.string.devices_firmware_errors_service_is_not_reachable -> {
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.VISIBLE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.VISIBLE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.GONE
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    self.findViewById<ImageView?>(R.id.status_image)
                    ?.setImageResource(R.drawable.wrong)
                    color = ContextCompat.getColor(self, R.color.error_color)
                    self.findViewById<TextView?>(R.id.status_text)?.setText(
                            R.string.devices_firmware_errors_service_is_not_reachable
                    )
                }

                else -> {
                    // The else branch serves the initial reset with 0 and any id not listed above.
                    self.findViewById<LinearLayout?>(R.id.layout_info)?.visibility = View.VISIBLE
                    self.findViewById<ImageView?>(R.id.status_image)?.visibility = View.GONE
                    self.findViewById<TextInputLayout?>(R.id.cloud_fw_code)?.visibility = View.GONE

                    self.findViewById<Button?>(R.id.update_firmware_button)?.visibility = View.GONE
                    self.findViewById<TextView?>(R.id.status_text)?.text = ""
                    self.findViewById<Button?>(R.id.update_firmware_button)?.isEnabled = false
                    color = ContextCompat.getColor(self, R.color.error_color)
                }
            }
            // Only the initial reset passes 0. It keeps the animation started in onViewCreated
            // running, while every other state stops it.
            if (errorId != 0) {
                act.stopLoadingAnimation()
            }

            // The colour chosen by the branch tints both the status icon and the status text.
            self.findViewById<ImageView?>(R.id.status_image)?.setColorFilter(color)
            self.findViewById<TextView?>(R.id.status_text)?.setTextColor(color)
        }
    }

    /**
     * This switches on resultCode only and does not check requestCode. Code 14 makes the host
     * rebuild its menu with 0, code 13 makes it reconnect, and any other code does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            14 -> {
                val act = (activity as AdvancedDeviceSettingsActivity?) ?: return
                act.initMenu(0)
            }

            13 -> {
                val act = (activity as AdvancedDeviceSettingsActivity?) ?: return
                act.connect()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * This always returns false and has no side effects.
     */
    override fun onNext(): Boolean {
        return false
    }
}
