/*
 * Four connection states, with ordinals 0 to 3 in declared order.
 */
package com.zenlero.cloudmanager.devices

enum class ConnectionState {
    NO_CONNECTION,
    CONNECTED,
    WRONG_CREDENTIAL,
    RECONNECTED
}
