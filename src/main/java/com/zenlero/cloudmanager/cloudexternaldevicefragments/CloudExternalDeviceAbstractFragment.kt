/*
 * Common base for the external-device fragments: by default no delete button is shown and the
 * title is the external-devices settings string.
 */
package com.zenlero.cloudmanager.cloudexternaldevicefragments

import android.content.Context

import androidx.fragment.app.Fragment

import com.zenlero.cloudmanager.R

abstract class CloudExternalDeviceAbstractFragment : Fragment() {

    enum class ExternalDeviceConfigMode { FULL, SHOW_EMPTY_FIELDS_ONLY, DEFAULT }
    open fun showDeleteButton() : Boolean = false
    open fun getTitle(ctx : Context) : String = getString(R.string.devices_settings_external_devices)
}
