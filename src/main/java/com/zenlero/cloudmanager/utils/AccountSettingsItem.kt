/*
 * Holds one account's login, password, root ID, role and error flag.
 */
package com.zenlero.cloudmanager.utils

data class AccountSettingsItem(
    var login: String = "",
    var password: String = "",
    var rootID: Long = 0L,
    var role: String = "",
    var error: Boolean = false
)
