package com.brirevel.app

// Reminder time option: hour with its emoji, label and context hint
internal data class ReminderTimeSlot(
    val hour: Int,
    val emoji: String,
    val label: String,
    val contextHint: String
)
