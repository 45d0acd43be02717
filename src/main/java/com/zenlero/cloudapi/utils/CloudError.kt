/*
 * Maps the integer error codes carried in cloud responses to named constants, grouped by area,
 * with UNKNOWN (-1) standing in for any code that matches no entry. Callers resolve a raw code
 * with getByValue and then choose a user message for the resulting constant.
 */
package com.zenlero.cloudapi.utils

enum class CloudError(val errorCode: Int) {
    UNKNOWN(-1),

    /* cloud & old cloud*/
    SUCCESS(0),
    OLD_USER_202_NOT_ACTIVATED(202),
    OLD_USER_204_NOT_EXIST(204),
    OLD_USER_205_PASSWORD_INCORECT(205),
    OLD_USER_210_BLOCKED(210),

    /* session */
    SESSION_1001_INVALID_SESSION(1001),

    /* request */
    REQUEST_2000_PROCESSING_FAILED(2000),
    REQUEST_2001_PARAMETERS_FAILED(2001),

    /* cameras group */
    CAMERASGROUP_3001_INCORRECT_GID(3001),
    CAMERASGROUP_3002_DUPLICATE_GNAME(3002),
    CAMERASGROUP_3003_NESTED_GROUP(3003),

    /* devices */
    DEVICE_4000_NOT_REGISTERED(4000),
    DEVICE_4001_OFFLINE(4001),
    DEVICE_4002_NOT_RESPONDING(4002),
    DEVICE_4003_OWNED_BY_ANOTHER_USER(4003),
    ERROR_4200_UNHANDLED_ERROR(4200),
    ERROR_4201_USER_CODE_NOT_FOUND(4201),
    ERROR_4211_CANNOT_ARM_TRY_FORCE(4211),
    ERROR_4212_CANNOT_ARM(4212),
    DEVICE_4300_TEST_ALARM_FAILED(4300),

    /* customer */
    CUSTOMER_5000_USER_ALREADY_EXISTS(5000),
    CUSTOMER_5001_USER_IS_BLOCKED(5001),
    CUSTOMER_5002_USER_DOES_NOT_EXIST(5002),
    CUSTOMER_5003_USER_ALREADY_HAS_ACCESS(5003),
    CUSTOMER_5004_USER_ALREADY_ACTIVATED(5004),
    CUSTOMER_5005_ACTIVATION_CODE_IS_EXPIRED(5005),
    CUSTOMER_5006_WRONG_ACTIVATION_CODE(5006),

    /* password */
    PASSWORD_6000_PASSWORD_TO_SHORT(6000),

    /* promo code */
    REGKEY_7000_NOT_VALID(7000),

    /* email */
    EMAIL_8000_EMAIL_NOT_SENT_INTERNAL_ERROR(8000),

    /* account */
    ACCOUNT_9000_NOT_ENOUGH_PERMISSIONS_ERROR(9000),
    ACCOUNT_9001_CANNOT_DELETE_DEVICE_ERROR(9001);

    companion object {
        /**
         * Scans values() in declaration order and returns the first entry whose errorCode equals
         * the argument, or null when none does. For example, 4001 gives DEVICE_4001_OFFLINE and
         * 9999 gives null. Each call builds a fresh array, so the cost grows with the number of
         * entries.
         */
        fun getByValue(errorCode: Int): CloudError? {
            for (e: CloudError in values()) {
                if (e.errorCode == errorCode) {
                    return e
                }
            }
            return null
        }
    }
}
