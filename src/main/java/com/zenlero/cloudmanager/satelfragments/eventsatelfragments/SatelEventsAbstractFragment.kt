package com.zenlero.cloudmanager.satelfragments.eventsatelfragments

import androidx.fragment.app.Fragment
import com.zenlero.cloudapi.json.SatelConfig

/**
 * A page of the Satel events screen. The host sets the panel's hwid and the error callback before
 * the page is shown, and passes every new panel state through satelConfigUpdated.
 */
abstract class SatelEventsAbstractFragment : Fragment() {
    var hwid: Long = 0
    var onCloudAPIError: (code: Int) -> Unit = {}

    abstract fun satelConfigUpdated(satelConfig: SatelConfig)
}
