/*
 * A singleton no-argument action whose invoke does nothing.
 */
package com.zenlero.cloudmanager

object ShowNotificationAction: Function0<Unit> {
    override fun invoke(){
    }
}
