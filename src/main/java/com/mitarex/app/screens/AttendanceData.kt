/*
 * Holds one day's attendance status, with optional check times and color.
 */
package com.mitarex.app.screens

data class AttendanceData(
    val status: String,
    val checkIn: String?,
    val checkOut: String?,
    val workingHours: String?,
    val statusColor: String?
)
