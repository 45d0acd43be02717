package com.zenlero.cloudmanager.myers.alarms

/**
 * Lets a delete result that carries no id reach the same two-argument handler.
 */
internal class DeleteScheduleResultAdapter(private val handler: (Boolean, Long) -> Unit) :
    (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // -1 means there is no schedule id to store
        handler(result, -1)
    }
}
