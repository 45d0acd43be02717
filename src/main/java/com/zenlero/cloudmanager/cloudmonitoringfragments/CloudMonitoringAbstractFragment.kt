/*
 * Base for the monitoring setup screens: the delete button is hidden by default, the title comes
 * from one fixed string resource, and the display modes are shared.
 */
package com.zenlero.cloudmanager.cloudmonitoringfragments

import android.content.Context
import androidx.fragment.app.Fragment
import com.zenlero.cloudmanager.R

abstract class CloudMonitoringAbstractFragment : Fragment() {

    open fun showDeleteButton(): Boolean = false

    open fun getTitle(ctx: Context): String = getString(R.string.devices_settings_external_monitoring)

    enum class MonitoringConfigMode {
        FULL, SHOW_EMPTY_FIELDS_ONLY, DEFAULT
    }

}
