/*
 * Outcomes of checking whether biometric authentication can be used.
 */
package com.zenlero.cloudmanager.utils

enum class BiometricErrorReason {
        SUPPORTED,
        NO_HARDWARE,
        OLD_DEVICE,
        NO_BIOMETRIC_CREATED,
        HW_UNAVAILABLE
}
