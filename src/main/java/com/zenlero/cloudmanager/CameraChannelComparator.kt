/*
 * Orders CameraCloud entries by ascending camera_channel using compareValues, so a null channel
 * sorts before any value.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudapi.json.CameraCloud
import kotlin.comparisons.compareValues

class CameraChannelComparator<T> : Comparator<CameraCloud>        {
    override fun compare(a: CameraCloud, b: CameraCloud): Int = compareValues(a.camera_channel, b.camera_channel)
}
