package com.zenlero.cloudmanager.utils

/**
 * Finds a MAC address in scanned text.
 */
object MacChecker {
    private val MAC = Regex("(?<![0-9A-Fa-f])([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})(?![0-9A-Fa-f])")

    /**
     * The first six hex pairs, written together or separated by ':' or '-', as "AA:BB:CC:DD:EE:FF"
     * (the form macStrToLong reads), or null when the text holds none.
     */
    fun getMac(text: String): String? =
        MAC.find(text)?.groupValues?.drop(1)?.joinToString(":")?.uppercase()
}
