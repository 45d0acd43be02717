/*
 * Defines the callbacks that VSSListenersManager forwards from the Logic layer for live view,
 * playback, record queries and device and server state. Device and channel are dropped from each
 * signature because the manager has already used them to pick which listeners get the call.
 */
package com.valbevan.mobilelogic

/**
 * Implementations are registered per device and channel. One registered under several channels of
 * the same device gets onDeviceStateChange once per channel.
 */
interface VSSListener {
    // 实时预览听音频
    fun onRealPlayAudio(streamType: Int, aframe: LOGIC_AFRAME_INFO?, data: ByteArray?)

    // 解码YUV数据
    fun onRealPlayDecoderYUV(
        streamType: Int,
        vframe: LOGIC_VFRAME_INFO?,
        y: ByteArray?,
        u: ByteArray?,
        v: ByteArray?,
    )

    // 实时预览状态变化
    fun onRealPlayStateChange(streamType: Int, state: LOGIC_REALPLAY_STATE?)

    // 实时预览视频
    fun onRealPlayVideo(streamType: Int, vframe: LOGIC_VFRAME_INFO?, data: ByteArray?)

    // 查询回看列表
    fun onQueryRecord(streamType: Int, records: ArrayList<LOGIC_RECORD_INFO>?, qrParam: Int)

    // 回看显示视频
    fun onPlayBackVideo(
        streamType: Int,
        time: LOGIC_TIME?,
        vframe: LOGIC_VFRAME_INFO?,
        data: ByteArray?,
    )

    // 回看解码YUV数据
    fun onPlayBackDecoderYUV(
        streamType: Int,
        time: LOGIC_TIME?,
        vframe: LOGIC_VFRAME_INFO?,
        y: ByteArray?,
        u: ByteArray?,
        v: ByteArray?,
    )

    // 回看听音频
    fun onPlayBackAudio(
        streamType: Int,
        time: LOGIC_TIME?,
        aframe: LOGIC_AFRAME_INFO?,
        data: ByteArray?,
    )

    // 设备状态变化
    fun onDeviceStateChange(state: LOGIC_DEVICE_STATE?)

    // 服务器状态变化
    fun onServerStateChange(state: LOGIC_SERVER_STATE?)

}
