/*
 * Walks the user through three step screens to describe a new cloud device, then registers it with
 * the cloud API. initFragmentList starts a fresh CloudDeviceItem and sets the step order, and
 * getDevice returns that same item. addDevice reads the item, sends either a virtual-device or a
 * full-device request, and closes the screen with result 1 when the server reports success.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.AddUserDeviceRequest
import com.zenlero.cloudapi.json.AddUserVirtualDeviceRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adddevicefragments.AddCloudDeviceAddressStep1
import com.zenlero.cloudmanager.adddevicefragments.AddCloudDeviceNameStep3
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceCredentialsStep2
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.macStrToLong
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddCloudDeviceActivity : AddDeviceActivityAbstract() {
    private val TAG = this::class.qualifiedName

    /**
     * Shared state for the whole flow, and the only source addDevice reads from; initFragmentList
     * replaces it, so a reference taken before that call points at a stale item.
     */
    var dev = CloudDeviceItem()

    public override fun initFragmentList() {
        // Resetting here means a rebuilt step list starts from an empty device instead of values
        // left over from an earlier pass.
        dev = CloudDeviceItem()
        fragments = listOf(
            AddCloudDeviceAddressStep1(),
            AddDeviceCredentialsStep2(),
            AddCloudDeviceNameStep3()
        )
    }

    public override fun getDevice(): CloudDeviceItem {
        return dev
    }

    public override fun addDevice() {
        val cm = this
        CloudApiManager.getInstance(this).zenleroAPI.run {
            // The same callback handles both request kinds: error_code 0 is success, any other
            // code goes to showCloudError, and a transport failure is shown as -1.
            val cb = object : Callback<ErrorResponse> {
                override fun onResponse(call: Call<ErrorResponse>, response: Response<ErrorResponse>) {
                    // A missing body is reported as error 408
                    val errorCode = response.body()?.error_code ?: 408
                    if (errorCode == 0) {
                        // UI work is posted with runOnUiThread so it runs on the main thread
                        // whichever thread delivers the callback.
                        runOnUiThread {
                            // Result 1 tells the launching screen that a device was added.
                            cm.setResult(1)
                            hideKeyboard(cm)
                            finish()
                        }
                    } else
                        runOnUiThread { showCloudError(cm, errorCode) }
                }

                override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                    runOnUiThread { showCloudError(cm, -1) }
                }
            }

            // A non-empty stream marks a virtual device, which sends only name, parent and stream;
            // otherwise the full request adds the MAC converted to a Long, credentials, types,
            // channels and the phone's current time zone ID.
            if (dev.stream.isNotEmpty()) {
                // With no parent, 0L is sent as the parent cloud ID.
                addUserVirtualDevice(AddUserVirtualDeviceRequest(dev.name, dev.parent?.cloudID ?: 0L, dev.stream)).enqueue(cb)
            } else {
                addUserDevice(AddUserDeviceRequest(
                    macStrToLong(dev.addressMAC),
                    dev.login,
                    dev.password,
                    dev.name,
                    dev.sdkType,
                    dev.deviceType,
                    dev.channels,
                    dev.parent?.cloudID ?: 0L,
                    Calendar.getInstance().timeZone.id)).enqueue(cb)
            }
        }
    }
}
