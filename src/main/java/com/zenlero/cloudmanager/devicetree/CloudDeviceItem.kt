package com.zenlero.cloudmanager.devicetree

import com.zenlero.cloudapi.json.CameraCloud

class CloudDeviceItem(): DeviceItem() {
  var cameras: MutableList<CameraCloud> = mutableListOf()
  var hasCloudRecording = false
  var timezone = ""
  var isOnline = false
  var isShared = false
  var stream = ""

  override fun copyFrom(item: TreeItem) {
    super.copyFrom(item)
    if (item is CloudDeviceItem) {
      // The list reference is shared, so later edits show in both items.
      cameras = item.cameras
      hasCloudRecording = item.hasCloudRecording
      timezone = item.timezone
      isOnline = item.isOnline
      isShared = item.isShared
      stream = item.stream
    }
  }

  /**
   * Equal only with the same camera count and the same first camera_id; an item with no cameras
   * equals only itself.
   */
  override fun equals(dev: Any?): Boolean {
    if (this === dev) return true
    if (dev !is CloudDeviceItem) return false
    var eq = false
    if (cameras.isNotEmpty()) {
      if (cameras.size == dev.cameras.size)
         eq = cameras[0].camera_id == dev.cameras[0].camera_id
    }
    return eq
  }

}
