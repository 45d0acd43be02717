/*
 * Orders CameraCloud entries by ascending camera_channel using compareValues, so a null channel
 * sorts before any value.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudapi.json.CameraCloud
import kotlin.comparisons.compareValues

class CameraChannelComparatorB<T> : Comparator<CameraCloud> {
    override fun compare(o1: CameraCloud, o2: CameraCloud): Int = compareValues(o1.camera_channel, o2.camera_channel)
}
