/*
 * Passes both the success flag and the id unchanged to the wrapped handler.
 */
package com.zenlero.cloudmanager.myers.alarms

class ValueHandler(private val handler: (Boolean, Long) -> Unit) : (Boolean, Long) -> Unit {
    override fun invoke(p1: Boolean, p2: Long) {
        handler.invoke(p1, p2)
    }

}
