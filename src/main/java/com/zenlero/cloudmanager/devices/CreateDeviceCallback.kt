/*
 * Handles the result of creating a camera device. On success it connects the device's P2P camera,
 * and on a successful connect it registers a frame and audio listener, sets connected and reports
 * CONNECTED. A failure at either stage sets connected to false and reports NO_CONNECTION. All
 * state is shared through fields of the DeviceTuya passed in, which the nested callbacks read and
 * write as results arrive.
 */
package com.zenlero.cloudmanager.devices

import android.util.Log
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.camera.camerasdk.typlayer.callback.OnP2PCameraListener
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P
import java.nio.ByteBuffer
import java.util.Date

/**
 * Every nested callback writes to this device instance, so its fields reflect whichever callback
 * ran last.
 */
internal class CreateDeviceCallback(private val device: DeviceTuya) : OperationDelegateCallBack {
    /**
     * Connect runs only after creation succeeds; if mCameraP2P is null, the safe call skips
     * connect and no state is reported.
     */
    override fun onSuccess(sessionId: Int, requestId: Int, data: String?) {
        device.mCameraP2P?.connect(object : OperationDelegateCallBack {
            override fun onSuccess(sessionId: Int, requestId: Int, data: String?) {
                // The listener is registered before connected is set and CONNECTED is reported, so
                // listeners notified of the connection already have frame handling in place.
                device.mCameraP2P?.registorOnP2PCameraListener(object : OnP2PCameraListener{
                    override fun receiveFrameDataForMediaCodec(
                        p0: Int,
                        p1: ByteArray?,
                        p2: Int,
                        p3: Int,
                        p4: ByteArray?,
                        p5: Boolean,
                        p6: Int
                    ) {
                        // Frames on this path are only logged; none of the device's time fields
                        // change here.
                        Log.e(device.TAG, "receiveFrameDataForMediaCodec($p0, $p1, $p2, $p3, $p4, $p5, $p6)")
                    }

                    override fun onReceiveFrameYUVData(
                        p0: Int,
                        p1: ByteBuffer?,
                        p2: ByteBuffer?,
                        p3: ByteBuffer?,
                        p4: Int,
                        p5: Int,
                        p6: Int,
                        p7: Int,
                        p8: Long,
                        p9: Long,
                        p10: Long,
                        p11: Any?
                    ) {
                        Log.e(device.TAG, "onReceiveFrameYUVData($p0, $p1, $p2, $p3, $p4, $p5, $p6, $p7, $p8, $p9, $p10, $p11)")
                        // Before the first accepted frame, ignore timestamps older than one day
                        if (device.lastTime == 0.toLong() && p8 < (Date().time / 1000 - 86400)) {
                            Log.e(device.TAG, "onReceiveFrameYUVData skip timestamps")
                        } else {
                            // The shift is p8 minus the current time in whole seconds, for example
                            // 1000 against a clock of 990 gives 10. It is updated only while
                            // mIsLive is true.
                            if (device.mIsLive) {
                                device.userDeviceTimeShift = p8 - Date().time / 1000
                            }
                            // lastTime takes every accepted value, whether or not the device is
                            // live.
                            device.lastTime = p8
                        }
                    }

                    override fun onSessionStatusChanged(p0: Any?, p1: Int, p2: Int) {
                        Log.e(device.TAG, "onSessionStatusChanged($p0, $p1, $p2)")
                    }

                    // Echo audio is sent straight back to the camera as talk data.
                    override fun onReceiveSpeakerEchoData(pcm: ByteBuffer?, sampleRate: Int) {
                        Log.e(device.TAG, "onReceiveSpeakerEchoData")
                        // If either the camera or the buffer is null, nothing is sent.
                        if (device.mCameraP2P != null && pcm != null) {
                            val pcmlength = pcm.capacity()
                            L.d(device.TAG, "receiveSpeakerEchoData pcmlength $pcmlength sampleRate $sampleRate")
                            // Copies capacity bytes into a new array, and that same length goes to
                            // sendAudioTalkData.
                            val pcmData = ByteArray(pcmlength)
                            pcm.get(pcmData, 0, pcmlength)
                            device.mCameraP2P!!.sendAudioTalkData(pcmData, pcmlength)
                        }
                    }
                })
                device.connected = true
                device.onStateConnectionListener?.onStateChanged(ConnectionState.CONNECTED)
            }

            // A connect failure leaves the same state as a creation failure, so listeners cannot
            // tell the two stages apart.
            override fun onFailure(p0: Int, p1: Int, p2: Int) {
                Log.e(device.TAG, "connect failed $p0 $p1 $p2")
                device.connected = false
                device.onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
            }
        })
    }

    /**
     * Creation failed, so connect is never attempted.
     */
    override fun onFailure(p0: Int, p1: Int, p2: Int) {
        Log.e(device.TAG, "createDevice failed $p0 $p1 $p2")
        device.connected = false
        device.onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
    }
}
