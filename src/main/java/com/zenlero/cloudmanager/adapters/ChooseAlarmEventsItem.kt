package com.zenlero.cloudmanager.adapters

/**
 * One alarm event type of a camera: its title, whether it is sent by e-mail and by push, and the
 * cloud's id of the event type.
 */
data class ChooseAlarmEventsItem(
    val text: String,
    var email: Boolean,
    var push: Boolean,
    val cloudTypeID: Long
)
