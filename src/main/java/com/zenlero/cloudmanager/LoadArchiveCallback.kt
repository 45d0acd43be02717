/*
 * Fills the time bar's playback map. For a non-negative channel index it asks the archive device
 * for entries between start and end and hands the result to the time bar on the UI thread. A
 * negative index clears the map instead.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.views.TimeBarView
import java.util.ArrayList

class LoadArchiveCallback(private val index : Int, private val archiveDev: IDevice, private val activity: VideoStreamActivity) : TimeBarView.UpdatePlaybackMapCallback {
  override fun updateMap(start: Long, end: Long) {
      if (index >= 0) {
          // The device channel is offset by startChannel, e.g. index 2 with startChannel 4 queries
          // channel 6.
          val i = index + activity.startChannel
          archiveDev.getPlaybackMap(
              start,
              end,
              i,
              object : IDevice.OnPlaybackMap {
                  override fun onGetPlaybackMap(arrayList: ArrayList<IDevice.PlaybackEntry>) {
                      // The device may report from a worker thread, so the view update is posted
                      // to the UI thread.
                      activity.runOnUiThread { activity.findViewById<TimeBarView>(R.id.timeBarView)!!.onPlaybackMapUpdated(arrayList) }
                  }
              }
          )
      } else {
          activity.findViewById<TimeBarView>(R.id.timeBarView)!!.cleanMap()
      }
  }
}
