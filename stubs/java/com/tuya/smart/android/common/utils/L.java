// Stand-in for com.tuya.smart.android.common.utils.L (Tuya smart-home SDK), only the members the app calls.
package com.tuya.smart.android.common.utils;

import android.util.Log;

public final class L {
    public static void d(String tag, String msg) { Log.d(tag, msg); }
}
