/*
 * Reacts to the splitter fragment becoming ready by rebuilding the video view on a background
 * thread: it optionally closes open devices, creates the cloud fragment, wires the new fragment on
 * the UI thread, then initialises devices.
 */
package com.zenlero.cloudmanager

import org.jetbrains.anko.doAsync

class DeviceTimesReadyListener(private val keepConnections: Boolean, private val activity: VideoStreamActivity) : SplitterFragment.OnFragmentReady {
  override fun onReady() {
      doAsync {
          // Open device interfaces are closed only when connections are not to be kept and at
          // least one exists.
          if (!keepConnections) {
              if (activity.devInterfaces.isNotEmpty()) {
                  activity.closeDevices()
              }
          }

          activity.initCloudFragment()

          // Fragment setup must happen on the UI thread; it is posted from this background thread,
          // so it may still be pending when initDevice starts.
          activity.runOnUiThread {
              activity.currentFragment.setOrientation(activity.isLandscapeMode)
              activity.currentFragment.customTouchEvent = activity.customTouchEvent
              activity.currentFragment.splitterListener = activity.splitterListener
          }
          activity.initDevice(keepConnections)
      }
  }
}
