/*
 * Handles the first step of adding a cloud device. It reads an address string from the text field
 * and has DeviceConnectionTypeRecognizer fill in the host activity's CloudDeviceItem. The address
 * is accepted only if the result has the MAC connection type or carries a stream. In QR, LAN or
 * add-to-cloud mode, onStart refills the field from devMacSaved and onPause writes it back, so the
 * address survives the step being paused and resumed. When forceRun is set, onStart validates the
 * address and advances the host without user input; validation errors appear on address_block with
 * an error icon at the field's end.
 */
package com.zenlero.cloudmanager.adddevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.AddCloudDeviceActivity
import com.zenlero.cloudmanager.AddDeviceActivityAbstract
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.devices.DeviceConnectionTypeRecognizer
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.utils.showKeyboard

class AddCloudDeviceAddressStep1 : AddDeviceAbstactFragment() {
    private val TAG = AddDeviceAddressStep1::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.add_cloud_device_step1_address, container, false)
    }

    /**
     * Clears error text and the error icon left over from an earlier validation, so a recreated
     * view starts without a stale error.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextInputLayout>(R.id.address_block).error = null
        requireView().findViewById<AppCompatEditText>(R.id.edit_address)
            ?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    /**
     * Casts the host to AddCloudDeviceActivity and returns true only when checkType accepts the
     * address; with no activity attached it returns false.
     */
    override fun onNext(): Boolean {
        if (activity != null) {
            val activity = (activity as AddCloudDeviceActivity?)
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
        // With forceRun, validation runs straight away and next() is called only if it passes; a
        // failure leaves the error shown on this step. Otherwise the field gets focus and the
        // keyboard.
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
     * Writes its findings into dev in place, since the recognizer mutates dev rather than
     * returning a result. Returns false with an error for empty or unaccepted input.
     */
    fun checkType(dev: CloudDeviceItem): Boolean {
        // Trims the text and removes every whitespace run, so "AA BB\tCC" becomes "AABBCC"; null
        // text becomes "", which then hits the empty-field error.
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
            conTypeRecognize.recognize(toCHeck, dev)
            // Accepts a MAC type or any non-empty stream; credentialsStepDisabled becomes true
            // only when a stream was found, so a MAC-only result keeps the credentials step.
            if (dev.connectionType == ConnectionType.MAC.type || dev.stream.isNotEmpty()) {
                (activity as AddDeviceActivityAbstract?)?.credentialsStepDisabled = dev.stream.isNotEmpty()
                requireView().findViewById<TextInputLayout>(R.id.address_block).error = null
                requireView().findViewById<AppCompatEditText>(R.id.edit_address)
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                return true
            } else {
                requireView().findViewById<TextInputLayout>(R.id.address_block).error =
                    getString(R.string.devices_add_device_errors_incorrect_connection_string)
                requireView().findViewById<AppCompatEditText>(R.id.edit_address)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        activity?.getDrawable(R.drawable.error_icon), null
                    )
                return false

            }
        }
    }
}
