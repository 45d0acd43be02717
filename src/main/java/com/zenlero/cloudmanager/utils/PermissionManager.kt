/*
 * Wraps the Android runtime permission API: one helper checks that every permission in an array is
 * granted, the other requests them.
 */
package com.zenlero.cloudmanager.utils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun hasPermission(permissions: Array<out String>, activity: Activity): Boolean {
    // Returns false at the first permission not granted; an empty array gives true.
    permissions.forEach {
        if (ContextCompat.checkSelfPermission(activity, it) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
    }
    return true
}

fun requestPermissions(
    permissions: Array<out String>,
    activity: Activity,
    requestCode: Int = 100
) {
    ActivityCompat.requestPermissions(
        activity,
        permissions,
        requestCode
    )
}
