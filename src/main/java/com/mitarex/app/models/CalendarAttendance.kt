package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON form of one calendar day's attendance (screens.AttendanceData on screen).
 */
data class CalendarAttendance(
    @SerializedName("status") val status: String,
    @SerializedName("check_in") val checkIn: String? = null,
    @SerializedName("check_out") val checkOut: String? = null,
    @SerializedName("working_hours") val workingHours: String? = null,
    @SerializedName("status_color") val statusColor: String? = null
)
