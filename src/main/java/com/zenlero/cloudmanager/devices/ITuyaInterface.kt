/*
 * Defines the contract for a Tuya-backed device: its sensor, LED, battery-alarm and SD-card
 * settings, its status and capability queries, and actions such as formatting the card or opening
 * a door. Results arrive through ITuyaSettingsListener and BatteryListener once a listener is
 * registered. The nested enums convert between constants and the ints or strings they carry.
 */
package com.zenlero.cloudmanager.devices

interface ITuyaInterface {
    enum class SupplyType {
        NO_SUPPLY, BATTERY, CHARGING
    }

    // Java-style accessors: the implementers override them as functions and the callers call them.
    fun getPIRSens(): Int
    fun setPIRSens(level: Int)
    fun getMotionSens(): Int
    fun setMotionSens(level: Int)
    fun getHumanoidFiltering(): Boolean
    fun setHumanoidFiltering(state: Boolean)
    fun getLEDIndicator(): Boolean
    fun setLEDIndicator(state: Boolean)
    fun getBatteryAlarmLevel(): Int
    fun setBatteryAlarmLevel(level: Int)

    fun getSupplyType(): SupplyType
    fun getBatteryLevel(): Int
    fun getSDCardState(): SDCardStatus
    fun getSDCardSpace(): SDCardSpace
    fun getPIRState(): Boolean
    fun getMotionState(): Boolean
    fun isBatteryDevice(): Boolean
    fun isSupportPIR(): Boolean
    fun isSupportMotion(): Boolean
    fun isSupportHumanoidFiltering(): Boolean
    fun isSupportLEDIndicator(): Boolean

    /**
     * The parameter is nullable, so callers may pass null to detach a listener.
     */
    fun setITuyaSettingsListener(listener: ITuyaSettingsListener?)
    fun setBatteryListener(batteryListener: BatteryListener)
    fun enablePIR(state: Boolean)
    fun enableMotion(state: Boolean)
    fun formatSDCard()
    fun openDoor()

    interface ITuyaSettingsListener {
        fun onSuccess()
        fun onFailed()
        // Only onSuccess and onFailed must be implemented; the SD-card and password callbacks
        // default to doing nothing.
        fun onSDCardFormatStatusChanged(progress: Int) {}

        fun onSDCardStatusChanged(sdCardStatus: SDCardStatus) {}
        fun onSDCardSpaceChanged(sdCardSpace: SDCardSpace) {}
        fun onPasswordCreated(password: String) {}
    }

    interface BatteryListener {
        fun onBatteryState(percent: Int, supplyType: SupplyType) {}
    }

    object TuyaDpCodes {
        const val LED_INDICATOR_DP = "101"
        const val HUMANOID_FILTERING_DP = "170"
    }

    enum class SDCardStatus(val value: Int) {
        UNKNOWN(0),
        NORMAL(1),
        ABNORMAL(2),
        INSUFFICIENT_SPACE(3),
        FORMATTING(4),
        NOT_FORMATTED(5);

        companion object {
            /**
             * Uses first rather than find, so an int outside 0..5 throws NoSuchElementException
             * instead of falling back.
             */
            fun fromInt(value: Int) = SDCardStatus.values().first { it.value == value }
        }
    }

    enum class SwitchMode(val mode: String) {
        SELFLOCK("selflock"),
        MOMENTARY("inching"),
        INTERLOCK("interlock");

        override fun toString(): String {
            return mode
        }

        companion object {
            /**
             * An unmatched string falls back to SELFLOCK; MOMENTARY's string is "inching", so
             * fromString("inching") returns MOMENTARY.
             */
            fun fromString(value: String) = SwitchMode.values().find {it.mode == value}
                ?: SELFLOCK
        }


    }

    enum class GarageState(val id: Int) {
        OPEN(1),
        TRANSIT(2),
        CLOSE(3);

        /**
         * Prints the numeric id, so CLOSE becomes "3".
         */
        override fun  toString(): String {
            return id.toString()
        }

        companion object {
            /**
             * An unknown id falls back to OPEN, so fromInt(0) returns OPEN.
             */
            fun fromInt(id: Int) = values().find { it.id == id } ?: OPEN
        }
    }

    /**
     * All three sizes are Int kilobyte counts.
     */
    data class SDCardSpace(
        val totalKB: Int,
        val usedKB: Int,
        val freeKB: Int
    )
}
