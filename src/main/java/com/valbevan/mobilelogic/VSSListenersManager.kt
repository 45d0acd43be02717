/*
 * Fans out callbacks from the Logic singleton to VSSListener objects registered per device id and
 * channel. The first read of instance creates the only manager and registers it with Logic as its
 * live-view, playback and general listener. Per-channel events reach just the listeners under the
 * matching key, device state goes to every channel of that device, and server state goes to all
 * keys. Registration, removal, clearing and every dispatch lock the same map, so callbacks run
 * while the lock is held and a slow listener delays both registration and other dispatches.
 */
package com.valbevan.mobilelogic

import android.util.Log

class VSSListenersManager : LogicRealPlayListener, LogicPlayBackListener, LogicListener {
    /**
     * As a data class, its equality and hash come from did and channel, so a freshly built key
     * finds the entry made by an earlier call.
     */
    data class VSSListenerID(val did: Int, val channel: Int)

    /**
     * Each list keeps insertion order and allows duplicates, so listeners receive an event in the
     * order they were added.
     */
    private val listeners = HashMap<VSSListenerID, ArrayList<VSSListener>>()

    /**
     * Adding the same listener twice under one key makes it receive each event twice, and it then
     * needs two removeListener calls to stop.
     */
    fun addListener(did: Int, channel: Int, listener: VSSListener) {
        synchronized(listeners) {
            val id = VSSListenerID(did, channel)
            if (!listeners.containsKey(id) || listeners[id] == null) {
                listeners[id] = ArrayList()
            }
            listeners[id]?.add(listener)
        }
    }

    /**
     * Removes a single occurrence and drops the key once its list is empty, so every key in the
     * map has at least one listener. An unknown key or listener changes nothing.
     */
    fun removeListener(did: Int, channel: Int, listener: VSSListener) {
        synchronized(listeners) {
            val id = VSSListenerID(did, channel)
            Log.e("remrem", "start ${listeners.containsKey(id)} ${listeners.size}")
            listeners[id]?.remove(listener)
            if (listeners[id]?.isEmpty() == true) {
                listeners.remove(id)
            }
            Log.e("remrem", "end   ${listeners.containsKey(id)} ${listeners.size} ${listeners[id].toString()}")
        }
    }

    fun clear() {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    companion object {

        /**
         * Volatile ensures a thread taking the unlocked fast path sees the instance published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: VSSListenersManager? = null

        val instance: VSSListenersManager
            get() {
                val tmpInstance = INSTANCE
                if (tmpInstance != null) {
                    return tmpInstance
                }
                // The second check inside the lock ensures that, when several threads race past
                // the first check, just one manager is created and registered with Logic.
                synchronized(this) {
                    val tmpInstance = INSTANCE
                    if (tmpInstance != null) {
                        return tmpInstance
                    }
                    val m = VSSListenersManager()
                    INSTANCE = m
                    val logic = Logic.instance()
                    logic.setRealPlayListener(m)
                    logic.setPlayBackListener(m)
                    logic.setListener(m)
                    return m
                }
            }
    }

    override fun onRealPlayAudio(did: Int, channel: Int, streamType: Int, aframe: LOGIC_AFRAME_INFO?, data: ByteArray?) {
        synchronized(listeners) {
            // Iteration happens under the lock. The lock is reentrant, so a listener that adds or
            // removes under the same key from inside this callback changes the list while it is
            // being iterated.
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onRealPlayAudio(streamType, aframe, data) }
        }
    }

    override fun onRealPlayDecoderYUV(
        did: Int, channel: Int,
        streamType: Int,
        vframe: LOGIC_VFRAME_INFO?,
        y: ByteArray?,
        u: ByteArray?,
        v: ByteArray?,
    ) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onRealPlayDecoderYUV(streamType, vframe, y, u, v) }
        }
    }

    override fun onRealPlayStateChange(did: Int, channel: Int, streamType: Int, state: LOGIC_REALPLAY_STATE?) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onRealPlayStateChange(streamType, state) }
        }
    }

    override fun onRealPlayVideo(did: Int, channel: Int, streamType: Int, vframe: LOGIC_VFRAME_INFO?, data: ByteArray?) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onRealPlayVideo(streamType, vframe, data) }
        }
    }

    override fun onQueryRecord(did: Int, channel: Int, streamType: Int, records: ArrayList<LOGIC_RECORD_INFO>?, qrParam: Int) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onQueryRecord(streamType, records, qrParam) }
        }
    }

    override fun onPlayBackVideo(
        did: Int,
        channel: Int,
        streamType: Int,
        time: LOGIC_TIME?,
        vframe: LOGIC_VFRAME_INFO?,
        data: ByteArray?,
    ) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onPlayBackVideo(streamType, time, vframe, data) }
        }
    }

    override fun onPlayBackDecoderYUV(
        did: Int,
        channel: Int,
        streamType: Int,
        time: LOGIC_TIME?,
        vframe: LOGIC_VFRAME_INFO?,
        y: ByteArray?,
        u: ByteArray?,
        v: ByteArray?,
    ) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l ->
                l.onPlayBackDecoderYUV(streamType, time, vframe, y, u, v)
            }
        }
    }

    override fun onPlayBackAudio(
        did: Int,
        channel: Int,
        streamType: Int,
        time: LOGIC_TIME?,
        aframe: LOGIC_AFRAME_INFO?,
        data: ByteArray?,
    ) {
        synchronized(listeners) {
            listeners[VSSListenerID(did, channel)]?.forEach { l -> l.onPlayBackAudio(streamType, time, aframe, data) }
        }
    }

    override fun onDeviceStateChange(did: Int, state: LOGIC_DEVICE_STATE?) {
        synchronized(listeners) {
            // Matches on did alone. For example, one listener registered under (5, 1) and (5, 2)
            // gets two calls for device 5, while listeners under (6, 1) get none.
            listeners.filter { listener -> listener.key.did == did }.forEach { l ->
                l.value.forEach { ll ->
                    ll.onDeviceStateChange(
                        state
                    )
                }
            }
        }
    }

    override fun onServerStateChange(state: LOGIC_SERVER_STATE?) {
        synchronized(listeners) {
            // Every listener under every key is called, once per key it is registered under.
            listeners.forEach { l -> l.value.forEach { ll -> ll.onServerStateChange(state) } }
        }
    }

}
