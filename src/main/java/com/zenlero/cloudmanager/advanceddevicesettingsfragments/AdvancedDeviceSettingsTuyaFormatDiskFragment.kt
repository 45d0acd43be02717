/*
 * Shows the free space, total space and status of a Tuya device's SD card and starts a format when
 * the button is tapped. On view creation it takes the activity's devInterface as a DeviceTuya,
 * initialises it, shows the current values and registers a listener that keeps them current. A tap
 * starts the activity's loading animation, and the listener stops it when the device reports
 * success or failure. close() removes the listener so that later device events no longer reach
 * this fragment.
 */
package com.zenlero.cloudmanager.advanceddevicesettingsfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import org.jetbrains.anko.doAsync

class AdvancedDeviceSettingsTuyaFormatDiskFragment : AdvancedDeviceSettingsFragmentAbstract() {
	private val TAG = this::class.qualifiedName

	var relay: DeviceTuyaSmartRelay? = null

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.advanced_device_settings_tuya_format_disk_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// When the activity or the device is not of the expected type, the texts keep their layout
		// values and the format button gets no handler.
		val activity = activity as AdvancedDeviceSettingsActivity? ?: return
		val devInterface = activity.devInterface as DeviceTuya? ?: return
		// initDevice runs before the first reads of space and status and before the listener is
		// registered.
		devInterface.initDevice()

		setSDCardSpace(devInterface.getSDCardSpace())
		setSDCardStatus(devInterface.getSDCardState())

		devInterface.setITuyaSettingsListener(object : ITuyaInterface.ITuyaSettingsListener{
			override fun onSuccess() {
				// After success the animation keeps running for five more seconds. The wait
				// happens on a background thread, and only the stop call goes back to the UI
				// thread.
				doAsync {
					Thread.sleep(5000)
					activity.runOnUiThread {
						activity.stopLoadingAnimation()
					}
				}
			}

			override fun onFailed() {
				// Failure stops the animation at once, with no delay.
				activity.stopLoadingAnimation()
			}

			override fun onSDCardSpaceChanged(sdCardSpace: ITuyaInterface.SDCardSpace) {
				setSDCardSpace(sdCardSpace)
			}

			override fun onSDCardStatusChanged(sdCardStatus: ITuyaInterface.SDCardStatus) {
				setSDCardStatus(sdCardStatus)
			}
		})

		// Each tap starts a new format. The outcome arrives only through the listener above.
		requireView().findViewById<Button>(R.id.format_button).setOnClickListener {
			activity.startLoadingAnimation()
			devInterface.formatSDCard()
		}
	}

	internal fun setSDCardSpace(space: ITuyaInterface.SDCardSpace){
		// Divides kilobytes by 1024 × 1024 to get gigabytes. For example, 31457280 KB gives 30.0.
		// The number uses the default locale, so the decimal separator can be a comma.
		requireView().findViewById<TextView>(R.id.free_space_value_text).text = "${String.format("%.1f", space.freeKB / (1024.0f * 1024.0f))} ${getString(R.string.devices_settings_storage_gb)}"
		requireView().findViewById<TextView>(R.id.total_space_value_text).text = "${String.format("%.1f", space.totalKB / (1024.0f * 1024.0f))} ${getString(R.string.devices_settings_storage_gb)}"
	}

	internal fun setSDCardStatus(sdCardStatus: ITuyaInterface.SDCardStatus){
		// Starts with the error text. Each status the when lists then picks its own string.
		var s = R.string.devices_settings_storage_status_error
		when (sdCardStatus){
			ITuyaInterface.SDCardStatus.NORMAL -> s = R.string.devices_settings_storage_status_ok
			ITuyaInterface.SDCardStatus.FORMATTING -> s = R.string.devices_settings_storage_status_formatting
			ITuyaInterface.SDCardStatus.UNKNOWN, ITuyaInterface.SDCardStatus.ABNORMAL -> s = R.string.devices_settings_storage_status_error
			ITuyaInterface.SDCardStatus.NOT_FORMATTED -> s = R.string.devices_settings_storage_status_not_ready
			ITuyaInterface.SDCardStatus.INSUFFICIENT_SPACE -> s = R.string.devices_settings_storage_status_insufficient_space

		}
		requireView().findViewById<TextView>(R.id.status_space_value_text).text = getString(s)
	}

	override fun close() {
		val activity = activity as AdvancedDeviceSettingsActivity? ?: return
		val devInterface = activity.devInterface as DeviceTuya? ?: return
		// Clears the listener that onViewCreated set, so its callbacks no longer touch this
		// fragment's views.
		devInterface.setITuyaSettingsListener(null)
	}

	/**
	 * Always returns false.
	 */
	override fun onNext(): Boolean {
		return false
	}
}
