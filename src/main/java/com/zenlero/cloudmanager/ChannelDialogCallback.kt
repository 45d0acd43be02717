/*
 * Boolean callback for the channel dialog that ignores its argument and does nothing.
 */
package com.zenlero.cloudmanager

object ChannelDialogCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // do nothing
    }
}
