/*
 * Handles the address step for adding a device to an AddDeviceActivity. After whitespace is
 * removed, the string goes to DeviceConnectionTypeRecognizer, which fills the activity's
 * DeviceItem. Any non-empty address is accepted, and the recognized type is never examined. In QR,
 * LAN or add-to-cloud mode, onStart and onPause copy the field to and from devMacSaved. When
 * forceRun is set, onStart validates the address and calls next() at once if it passes.
 */
package com.zenlero.cloudmanager.adddevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.AddDeviceActivity
import com.zenlero.cloudmanager.AddDeviceActivityAbstract
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceConnectionTypeRecognizer
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.showKeyboard

class AddDeviceAddressStep1 : AddDeviceAbstactFragment() {
    private val TAG = AddDeviceAddressStep1::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.add_device_step1_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextInputLayout>(R.id.address_block).error = null
        requireView().findViewById<AppCompatEditText>(R.id.edit_address)
            ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    /**
     * Casts the host to AddDeviceActivity and passes its dev to checkType; returns false when no
     * activity is attached.
     */
    override fun onNext(): Boolean {
        if (activity != null) {
            val activity = (activity as AddDeviceActivity?)
            if (checkType(activity!!.dev)) {
                return true
            }
        }
        return false
    }

    override fun onStart() {
        val adaa = (activity as AddDeviceActivityAbstract)
        if (adaa.isQRMode || adaa.isLANMode || adaa.isAddToCloudMode) {
            requireView().findViewById<AppCompatEditText>(R.id.edit_address)
                .setText(adaa.devMacSaved)
        }
        // A forced run skips focus and keyboard; when validation fails, the step stays put with
        // its error visible.
        if (adaa.forceRun) {
            if (onNext()) {
                adaa.next()
            }
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.edit_address)
                .requestFocus()
            showKeyboard()
        }
        super.onStart()
    }

    override fun onPause() {
        val adaa = (activity as AddDeviceActivityAbstract)
        if (adaa.isQRMode || adaa.isLANMode || adaa.isAddToCloudMode) {
            adaa.devMacSaved = requireView()
                .findViewById<AppCompatEditText>(R.id.edit_address).text.toString()
        }
        super.onPause()
    }

    /**
     * Rejects only input that is empty after all whitespace is removed; it never touches
     * credentialsStepDisabled.
     */
    fun checkType(dev: DeviceItem): Boolean {
        val toCHeck = requireView().findViewById<AppCompatEditText>(R.id.edit_address)
            .text?.toString()?.trim()?.replace(Regex("\\s+"), "") ?: ""
        if (toCHeck.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.address_block).error =
                getString(R.string.devices_add_device_errors_empty_field)
            requireView().findViewById<AppCompatEditText>(R.id.edit_address)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    activity?.getDrawable(R.drawable.error_icon), null
                )
            return false
        } else {
            val conTypeRecognize = DeviceConnectionTypeRecognizer()
            // Whatever the recognizer writes into dev stands, and the step passes regardless of
            // the type it found.
            conTypeRecognize.recognize(toCHeck, dev)
            requireView().findViewById<TextInputLayout>(R.id.address_block).error =
                null
            requireView().findViewById<AppCompatEditText>(R.id.edit_address)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            return true
        }
    }
}
