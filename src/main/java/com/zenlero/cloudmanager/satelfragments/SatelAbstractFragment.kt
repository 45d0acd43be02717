/*
 * Base class for the Satel fragments: each subclass receives config updates through
 * satelConfigUpdated, and setupActivity adjusts the host activity's views.
 */
package com.zenlero.cloudmanager.satelfragments

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudmanager.CloudSatelActivity
import com.zenlero.cloudmanager.R

abstract class SatelAbstractFragment: Fragment() {
    /*
     * Hides the events tab layout and the info button of the activity
     */
    open fun setupActivity(act: CloudSatelActivity) {
        act.run {
            findViewById<TabLayout>(R.id.events_tab_layout).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.info_button).visibility = View.GONE
        }
    }

    /**
     * Called with each new SatelConfig so the fragment can redraw from it.
     */
    abstract fun satelConfigUpdated(satelConfig: SatelConfig)

}
