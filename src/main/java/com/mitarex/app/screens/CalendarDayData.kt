/*
 * Describes one calendar cell; isUnlocked defaults to false when not passed.
 */
package com.mitarex.app.screens

data class CalendarDayData(
    val date: String,
    val day: Int,
    val isToday: Boolean,
    val attendance: AttendanceData?,
    val kamgiriSubmitted: Boolean,
    val isUnlocked: Boolean = false,
    val statusColor: String?
)
