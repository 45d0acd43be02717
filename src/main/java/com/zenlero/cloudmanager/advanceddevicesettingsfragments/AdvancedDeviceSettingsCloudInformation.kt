/*
 * Shows a device's cloud details and lets the user toggle whether the cloud may configure it. When
 * the view is created, updateInfo fills in the MAC address and starts two independent Retrofit
 * calls, both keyed by the MAC converted with macStrToLong. One call reads the
 * allow-cloud-configuration flag into the switch. The other probes the device, fills the firmware
 * code, protocol and module fields, and then passes a status string id to setError. Tapping the
 * menu row sends the inverse of the switch's current state and flips the switch only once the
 * server reports success.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.GetAllowCloudConfigurationResponse
import com.zenlero.cloudapi.json.ProbeDeviceResponse
import com.zenlero.cloudapi.json.SetAllowCloudConfigurationRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.macStrToLong

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@ExperimentalUnsignedTypes
class AdvancedDeviceSettingsCloudInformation : AdvancedDeviceSettingsFragmentAbstract() {
    private val TAG = AdvancedDeviceSettingsCloudInformation::class.qualifiedName

    override fun onNext(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.advanced_device_settings_cloud_information_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // updateInfo does its own activity cast, so it returns early by itself when no activity is
        // attached.
        updateInfo()

        // Null only when no activity is attached; the menu then keeps its layout visibility and
        // gets no click handler.
        val activity = getActivity() as AdvancedDeviceSettingsActivity? ?: return

        // The row is shown only when devInterface is non-null and isCloud() returns true; a null
        // interface or a false result hides it.
        requireView().findViewById<RelativeLayout>(R.id.allow_cloud_configuration_menu).visibility = if(activity.devInterface?.isCloud() != true) View.GONE else View.VISIBLE

        requireView().findViewById<RelativeLayout>(R.id.allow_cloud_configuration_menu).setOnClickListener {
            // The request carries the opposite of what the switch shows, so an unchecked switch
            // sends true; the switch itself is left alone until the server answers.
            CloudApiManager.getInstance(activity).zenleroAPI.setAllowCloudConfiguration(SetAllowCloudConfigurationRequest(macStrToLong(activity.currentDev.addressMAC), !requireView().findViewById<SwitchCompat>(R.id.spinner_allow_cloud_configuration).isChecked)).enqueue(object : Callback<ErrorResponse> {
                override fun onResponse(call: Call<ErrorResponse>, responseApi: Response<ErrorResponse>) {
                    val response = responseApi.body()
                    // A missing body makes error_code null, which never equals the success code,
                    // so that case is reported with -1, the same code used for a transport
                    // failure.
                    if(response?.error_code != CloudError.SUCCESS.errorCode) {
                        showCloudError(activity, response?.error_code ?: -1)
                    } else {
                        // The switch is flipped rather than set, which matches the inverse sent
                        // above; view is read again because the fragment may have lost its view
                        // while the call was in flight.
                        view?.findViewById<SwitchCompat>(R.id.spinner_allow_cloud_configuration)?.let { it.isChecked = !it.isChecked }
                    }
                }

                override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                    showCloudError(activity, -1)
                }
            })
        }
    }

    private fun updateInfo() {
        val activity = getActivity() as AdvancedDeviceSettingsActivity? ?: return

        requireView().findViewById<AppCompatEditText>(R.id.cloud_mac_text).setText(activity.currentDev.addressMAC)

        val instance = CloudApiManager.getInstance(activity)
        // Both calls below share this one request, built from the MAC string turned into a number.
        val request = DeviceHwidRequest(macStrToLong(activity.currentDev.addressMAC))

        // The two calls run independently, so their callbacks may arrive in either order.
        instance.zenleroAPI.getAllowCloudConfiguration(request).enqueue(object : Callback<GetAllowCloudConfigurationResponse> {
            override fun onResponse(call: Call<GetAllowCloudConfigurationResponse>, response: Response<GetAllowCloudConfigurationResponse>) {
                val resultResponse = response.body()
                // A null body, as Retrofit gives for a non-2xx reply, leaves the switch as it is.
                if (resultResponse != null) {
                    view?.findViewById<SwitchCompat>(R.id.spinner_allow_cloud_configuration)?.isChecked = resultResponse.allow_cloud_configuration
                }
            }

            override fun onFailure(call: Call<GetAllowCloudConfigurationResponse>, t: Throwable) {
            }
        })

        instance.zenleroAPI.probeDevice(request).enqueue(object : Callback<ProbeDeviceResponse> {
            override fun onResponse(call: Call<ProbeDeviceResponse>, response: Response<ProbeDeviceResponse>) {
                val resultResponse = response.body()
                if (resultResponse != null) {
                    // Only these two codes fill the fields, and any other code leaves them
                    // untouched; an unregistered device still gets its firmware details shown.
                    when(CloudError.getByValue(resultResponse.error_code)) {
                        CloudError.SUCCESS, CloudError.DEVICE_4000_NOT_REGISTERED -> {
                            activity.runOnUiThread {
                                // The fragment may have lost its view before this block runs, and
                                // requireView() below would throw without one.
                                if (view == null) return@runOnUiThread
                                // Firmware code: dot-separated fields, shown with dashes
                                val devFwCode = "U.${resultResponse.device_udid}.B.${resultResponse.firmware_board}.S.${resultResponse.firmware_stamp}.C.${resultResponse.cloud_module_name}.D.${resultResponse.firmware_date.replace("-", "")}".replace(".", "-")

                                // The date's own dashes are stripped before the fields are joined,
                                // and the final replace turns every dot, including any inside a
                                // field value, into a dash.
                                requireView().findViewById<AppCompatEditText>(R.id.cloud_fw_code_text)?.setText(devFwCode)
                                requireView().findViewById<AppCompatEditText>(R.id.cloud_protocol_text)?.setText(resultResponse.cloud_protocol.toString())
                                requireView().findViewById<AppCompatEditText>(R.id.cloud_module_text)?.setText(resultResponse.cloud_module_name)

                                // The status is chosen by cloud_module_is_latest; setError posts
                                // its own runOnUiThread block nested inside this one.
                                setError(
                                    if(resultResponse.cloud_module_is_latest) R.string.devices_settings_cloud_information_device_using_latest_cloud_driver else R.string.devices_settings_cloud_information_device_using_outdated_cloud_driver
                                )
                            }
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ProbeDeviceResponse>, t: Throwable) {
            }
        })
    }


    /**
     * Maps a string resource id to the status icon, text and tint. Only the two cloud-driver ids
     * change the icon and text. The latest id gets drawable_default_color and the outdated id gets
     * error_color. Any other id only recolors whatever is already shown with the default color.
     */
    fun setError(error: Int) {
        val activity = getActivity() as AdvancedDeviceSettingsActivity? ?: return
        activity.runOnUiThread {
            // This runs later on the UI thread, by which time the view may be gone, and
            // requireView() would then throw.
            if (view == null) return@runOnUiThread
            val errorColor = when(error) {
                R.string.devices_settings_cloud_information_device_using_latest_cloud_driver -> {
                    requireView().findViewById<ImageView>(R.id.status_image)?.visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.status_image)?.setImageResource(R.drawable.success)
                    requireView().findViewById<TextView>(R.id.cloud_module_status_text)?.setText(R.string.devices_settings_cloud_information_device_using_latest_cloud_driver)
                    ContextCompat.getColor(getActivity()!!, R.color.drawable_default_color)
                }
                R.string.devices_settings_cloud_information_device_using_outdated_cloud_driver -> {
                    requireView().findViewById<ImageView>(R.id.status_image)?.visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.status_image)?.setImageResource(R.drawable.warning)
                    requireView().findViewById<TextView>(R.id.cloud_module_status_text)?.setText(R.string.devices_settings_cloud_information_device_using_outdated_cloud_driver)
                    ContextCompat.getColor(getActivity()!!, R.color.error_color)
                }
                else -> {  ContextCompat.getColor(getActivity()!!, R.color.drawable_default_color) }
            }

            // The same color tints both the icon and the status text, so the two always match.
            requireView().findViewById<ImageView>(R.id.status_image)?.setColorFilter(errorColor)
            requireView().findViewById<TextView>(R.id.cloud_module_status_text)?.setTextColor(errorColor)
        }
    }
}
