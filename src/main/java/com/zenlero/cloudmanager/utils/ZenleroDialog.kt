/*
 * A Dialog that, when created, hides the status and navigation bars in sticky immersive mode while
 * keeping the layout stable.
 */
package com.zenlero.cloudmanager.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View

class ZenleroDialog(ctx : Context) : Dialog(ctx) {

    override fun onCreate(savedInstanceState: Bundle?) {
        val decorView = window?.decorView
        if (decorView != null) {
            val flags = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    // In sticky mode a swipe shows the bars briefly, and then they hide again
                    // without these flags being cleared.
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            decorView.systemUiVisibility = flags
        }
    }
}
