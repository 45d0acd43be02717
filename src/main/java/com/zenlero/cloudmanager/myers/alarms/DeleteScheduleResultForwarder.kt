/*
 * Passes a delete result and its schedule id, unchanged, to the wrapped two-argument handler.
 */
package com.zenlero.cloudmanager.myers.alarms

internal class DeleteScheduleResultForwarder(private val handler: (Boolean, Long) -> Unit) :
    (Boolean, Long) -> Unit {
    override fun invoke(result: Boolean, tuyaID: Long) {
        handler(result, tuyaID)
    }
}
