/*
 * Initialises the ZLNet SDK in the background with the activity as its disconnect callback and
 * logs the result code. It then registers the activity as the heartbeat callback.
 */
package com.zenlero.cloudmanager

import android.util.Log
import org.jetbrains.anko.AnkoAsyncContext

internal class ConnectSdkFirstTask(
        private val activity: VideoStreamActivity
) : (AnkoAsyncContext<VideoStreamActivity>) -> Unit {

    override fun invoke(task: AnkoAsyncContext<VideoStreamActivity>) {

        val zl = com.selvara.zlnetsdk.ZLNetSDKJni.instance()
        val ret = zl.ZLNET_Init(activity as com.selvara.zlnetsdk.ZLDisConnect?, 0, "0.0.0.0", 8899)
        Log.e("ZLNET_Init", " ZLNET_Init = $ret")

        zl.ZLNET_SetHeartBeatCallBack(
                activity as com.selvara.zlnetsdk.ZLIDVRHeartBeat?, 0)
    }
}
