package com.zenlero.cloudapi.json

/**
 * Class stub for unknown external device
 */
open class UnknownExternalDevice : ExternalDevice()
