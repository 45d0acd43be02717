/*
 * Edits one Satel device through a form of text fields, a code page drop-down and a store-PIN
 * switch. Once the view is inflated, onLoaded tells the host that it can call the other methods,
 * which all need requireView. initFragment wires the switch block and the code page list.
 * initValues copies a SatelExternalDevice into the widgets, and readValues builds a new one from
 * them. validate marks the address and name fields in place and reports whether both passed.
 */
package com.zenlero.cloudmanager.cloudexternaldevicefragments.cloudexternaldeviceconfigfragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.json.ExternalDevice
import com.zenlero.cloudapi.json.SatelExternalDevice
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.Constants

/**
 * Widgets are looked up on each use instead of being cached, so every method works only while the
 * view exists.
 */
class CloudExternalDeviceSatelConfigFragment: CloudExternalDeviceConfigAbstractFragment() {
    private val TAG = CloudExternalDeviceSatelConfigFragment::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.cloud_external_device_satel_config_fragment, container, false)

        return view;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // It runs after inflation, so the host's callback can already call initFragment and
        // initValues without requireView throwing.
        onLoaded();
    }

    override fun initValues() {
        // The cast throws ClassCastException if the host has not set externalDevice to a
        // SatelExternalDevice, for example if it is left as the default ExternalDevice().
        val ed = externalDevice as SatelExternalDevice;
        // Each flag is true when the stored value is empty. For example, a device with no PIN
        // gives (pin_block, true). The switch block is always paired with false.
        needAlwaysShow = arrayListOf(
                Pair(requireView().findViewById<TextInputLayout>(R.id.ip_address_block),
                        ed.deviceAddress.isEmpty()),
                Pair(requireView().findViewById<TextInputLayout>(R.id.port_block),ed.devicePort.isEmpty()),
                Pair(requireView().findViewById<TextInputLayout>(R.id.name_block),
                        ed.deviceName.isEmpty()),
                Pair(requireView().findViewById<TextInputLayout>(R.id.codepage_block),
                        ed.deviceCodePage.isEmpty()),
                Pair(requireView().findViewById<TextInputLayout>(R.id.pin_block),
                        ed.devicePinCode.isEmpty()),
                Pair(requireView().findViewById<ConstraintLayout>(R.id.store_pin_switcher_block),
                        false)
        );
        requireView().findViewById<AppCompatEditText>(R.id.ip_address_text)
                .setText(ed.deviceAddress)
        requireView().findViewById<AppCompatEditText>(R.id.port_text)
            .setText(ed.devicePort)
        requireView().findViewById<AppCompatEditText>(R.id.name_text)
            .setText(ed.deviceName)
        // Passing false as the filter argument sets the text without filtering the adapter's list.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.codepage_text)
                .setText(ed.deviceCodePage, false)
        requireView().findViewById<AppCompatEditText>(R.id.pin_text)
                .setText(ed.devicePinCode)
        requireView().findViewById<SwitchCompat>(R.id.store_pin_switcher)
                .isChecked = ed.storeDevicePinCode;
    }

    override fun readValues(): ExternalDevice {
        // The device is a fresh object, so only the six fields read below carry over from the
        // form, and any other field keeps its default.
        val ed = SatelExternalDevice();
        ed.deviceAddress = requireView().findViewById<AppCompatEditText>(R.id.ip_address_text)
            .text.toString();
        ed.devicePort = requireView().findViewById<AppCompatEditText>(R.id.port_text)
            .text.toString();
        ed.deviceName = requireView().findViewById<AppCompatEditText>(R.id.name_text)
            .text.toString();
        ed.deviceCodePage = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.codepage_text)
            .text.toString();
        ed.devicePinCode = requireView().findViewById<AppCompatEditText>(R.id.pin_text)
            .text.toString();
        // The switch state is saved whether or not a PIN was entered.
        ed.storeDevicePinCode = requireView().findViewById<SwitchCompat>(R.id.store_pin_switcher)
            .isChecked;

        return ed;
    }

    /**
     * This method sets the code page text to the first list entry. If it runs after initValues, it
     * replaces the loaded code page.
     */
    override fun initFragment() {
        // A tap anywhere in the block flips the switch, so the user does not have to hit the
        // switch itself.
        requireView().findViewById<ConstraintLayout>(R.id.store_pin_switcher_block)
            .setOnClickListener {
                requireView()
                    .findViewById<SwitchCompat>(R.id.store_pin_switcher)
                    .isChecked = !requireView()
                    .findViewById<SwitchCompat>(R.id.store_pin_switcher)
                    .isChecked
            }

        val codepages = arrayListOf("Win-1251", "Win-1252")
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.codepage_text)
            .setAdapter(ArrayAdapter(ctx, R.layout.simple_login_item, codepages))
        // On finger-up the full list opens even though the field already holds text. Returning
        // false lets the view's normal touch handling continue.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.codepage_text)
            .setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.codepage_text)
                    .showDropDown()
                v.performClick()
            }
            return@setOnTouchListener false
        }
        // Without this default the field would start empty. With it, a new device reads back as
        // "Win-1251" unless the user picks another entry.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.codepage_text)
                .setText(codepages[0], false)
    }

    /**
     * Old error text and icons are cleared first, so a field fixed since the last call no longer
     * shows as wrong. Both checks always run, so both errors can show at once.
     */
    override fun validate(): Boolean {
        val ipAddress = requireView().findViewById<AppCompatEditText>(R.id.ip_address_text).text.toString();
        var ret = true;

        requireView().findViewById<TextInputLayout>(R.id.ip_address_block)
            .error = null;
        requireView().findViewById<AppCompatEditText>(R.id.ip_address_text)
            .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        requireView().findViewById<TextInputLayout>(R.id.name_block)
            .error = null;
        requireView().findViewById<AppCompatEditText>(R.id.name_text)
            .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        // The address must match the whole pattern in Constants.VALID_IP_REGEX, because
        // String.matches requires a full match.
        if (!requireView().findViewById<AppCompatEditText>(R.id.ip_address_text).text.toString()
                .matches(Regex(Constants.VALID_IP_REGEX))) {
            requireView().findViewById<TextInputLayout>(R.id.ip_address_block)
                .error = getString(R.string.devices_settings_external_devices_errors_wrong_ip_address)
            requireView().findViewById<AppCompatEditText>(R.id.ip_address_text)
                .setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                    ContextCompat.getDrawable(ctx, R.drawable.error_icon),
                    null
            );
            ret = false;
        }

        // Only an empty name fails here. A name of a single space counts as non-empty and passes.
        // Port and PIN are not checked.
        if (requireView().findViewById<AppCompatEditText>(R.id.name_text).text.toString().isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.name_block)
                .error = getString(R.string.devices_settings_external_devices_errors_device_name_cannot_be_empty);
            requireView().findViewById<AppCompatEditText>(R.id.name_text)
                .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        ContextCompat.getDrawable(ctx, R.drawable.error_icon),
                        null
                );

            ret = false;
        }

        return ret;
    }
}
