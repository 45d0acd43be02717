/*
 * Adapts a one-argument result callback to the two-argument handler, always passing id -1.
 */
package com.zenlero.cloudmanager.myers.alarms

class NoIdHandler(private val handler: (Boolean, Long) -> Unit) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        handler.invoke(p1, -1)
    }

}
