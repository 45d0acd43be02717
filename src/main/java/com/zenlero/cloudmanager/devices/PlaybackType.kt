/*
 * Three playback filters: regular with motion, motion only, or alarm only.
 */
package com.zenlero.cloudmanager.devices

enum class PlaybackType {
    REGULAR_AND_MOTION,
    MOTION_ONLY,
    ALARM_ONLY
}
