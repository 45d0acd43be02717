package com.valbevan.mobilelogic

// The structs and listeners of the VSS Logic SDK.

class LOGIC_INIT_PARAM {
    var logLevel = 0
}

class LOGIC_DEVICE_LOGIN_PARAM {
    var ip: String? = null
    var port = 0
    var user: String? = null
    var pwd: String? = null
}

/** Device local time, month 1-12. */
class LOGIC_TIME {
    var year = 0
    var month = 0
    var day = 0
    var hour = 0
    var minute = 0
    var second = 0
}

class LOGIC_VFRAME_INFO {
    var width = 0
    var height = 0
    var fps = 0
    var encodeType = 0
}

class LOGIC_AFRAME_INFO {
    var sampleRate = 0
    var encode_type = 0
}

/** type: 1 regular, 2 motion, 3 alarm. */
class LOGIC_RECORD_INFO {
    var start = LOGIC_TIME()
    var end = LOGIC_TIME()
    var type = 1
}

/** error 0: logged in; -3 or -4: wrong user or password; other: not reached. */
class LOGIC_DEVICE_STATE {
    var error = 0
}

class LOGIC_SERVER_STATE {
    var error = 0
}

/** state: 0 stopped, 1 playing. */
class LOGIC_REALPLAY_STATE {
    var state = 0
}

interface LogicRealPlayListener {
    fun onRealPlayAudio(did: Int, channel: Int, streamType: Int, aframe: LOGIC_AFRAME_INFO?, data: ByteArray?)
    fun onRealPlayDecoderYUV(did: Int, channel: Int, streamType: Int, vframe: LOGIC_VFRAME_INFO?, y: ByteArray?, u: ByteArray?, v: ByteArray?)
    fun onRealPlayStateChange(did: Int, channel: Int, streamType: Int, state: LOGIC_REALPLAY_STATE?)
    fun onRealPlayVideo(did: Int, channel: Int, streamType: Int, vframe: LOGIC_VFRAME_INFO?, data: ByteArray?)
}

interface LogicPlayBackListener {
    fun onQueryRecord(did: Int, channel: Int, streamType: Int, records: ArrayList<LOGIC_RECORD_INFO>?, qrParam: Int)
    fun onPlayBackVideo(did: Int, channel: Int, streamType: Int, time: LOGIC_TIME?, vframe: LOGIC_VFRAME_INFO?, data: ByteArray?)
    fun onPlayBackDecoderYUV(did: Int, channel: Int, streamType: Int, time: LOGIC_TIME?, vframe: LOGIC_VFRAME_INFO?, y: ByteArray?, u: ByteArray?, v: ByteArray?)
    fun onPlayBackAudio(did: Int, channel: Int, streamType: Int, time: LOGIC_TIME?, aframe: LOGIC_AFRAME_INFO?, data: ByteArray?)
}

interface LogicListener {
    fun onDeviceStateChange(did: Int, state: LOGIC_DEVICE_STATE?)
    fun onServerStateChange(state: LOGIC_SERVER_STATE?)
}
