/*
 * Relays NewsFragment's news-ready event to MainActivity's icon state check.
 */
package com.zenlero.cloudmanager

class MainNewsReadyListener(private val activity: MainActivity): NewsFragment.OnNewsReadyListener {


    override fun onNewsReady() {
        activity.checkIconState()
    }
}
