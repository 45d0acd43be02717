/*
 * Last step of adding a sub-device, where the user names the device. onViewCreated first clears
 * any earlier error on the name field. The Done button rejects an empty name by showing an error
 * message and icon. Otherwise it calls addDevice, which renames the device identified by devId
 * through TuyaManager. When the rename finishes, the result is sent back on the UI thread to
 * either onDone or onFail.
 */
package com.zenlero.cloudmanager.addsubdevicefragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

class AddSubDeviceFinalFragment: AddSubDeviceAbstractFragment() {
    /**
     * The caller must set this before Done is pressed, because it is the ID passed to
     * renameDevice.
     */
    var devId: String = ""
    private val TAG =  AddSubDeviceFinalFragment::class.qualifiedName
    /**
     * The caller supplies both callbacks, and the defaults do nothing.
     */
    var onDone: ()-> Unit = {}
    var onFail: ()-> Unit = {}
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_sub_device_step_final, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing the error and end icon keeps a recreated view from showing a stale failure.
        requireView().findViewById<TextInputLayout>(R.id.name_block).error = null
        requireView().findViewById<AppCompatEditText>(R.id.name_text)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)


        requireView().findViewById<Button>(R.id.done).setOnClickListener {
            activity?.let { activity ->
                val newName = requireView().findViewById<AppCompatEditText>(R.id.name_text).text.toString()
                // Only an empty string is rejected, because the check looks at length and does not
                // trim.
                if( newName.length == 0 ) { // no empty device name
                    requireView().findViewById<TextInputLayout>(R.id.name_block)
                        .error = getString(R.string.devices_add_device_errors_empty_field)
                    requireView().findViewById<AppCompatEditText>(R.id.name_text)
                        ?.setCompoundDrawablesWithIntrinsicBounds(
                            null, null,
                            ContextCompat.getDrawable(activity, R.drawable.error_icon), null
                        )
                    // Leaving the listener here means no rename is started until the user presses
                    // Done again.
                    return@setOnClickListener
                }
                addDevice(newName)
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Does nothing if the fragment is not attached to an activity.
     */
    fun  addDevice(name: String) {
        activity?.let { activity ->
            TuyaManager(activity).run {
                onFinished = object: TuyaManager.OnFinishedListener{
                    override fun finished(result: Boolean) {
                        // The finished callback may arrive off the main thread, so onDone and
                        // onFail are posted to the UI thread.
                        activity.runOnUiThread {
                            if( result ) {
                                onDone()
                            } else {
                                onFail()
                            }
                        }
                    }
                }
                // Runs after onFinished is assigned, so the listener is in place before the rename
                // can finish.
                renameDevice(devId, name)
            }
        }
    }
}
