/*
 * Holds one day's attendance record parsed from JSON by Gson. Each property is bound to a
 * snake_case key through @SerializedName. Every parameter has a default, so Kotlin also emits a
 * no-argument constructor, and keys missing from the payload keep those defaults.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The scalar fields describe one shift or session, while sessions, sessionCount and
 * totalWorkingHours cover the whole day. sessionCount is read from its own key, not computed from
 * sessions.size.
 */
data class AttendanceHistory(
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("duty_point")
    val dutyPoint: String? = null,
    @SerializedName("shift_number")
    val shiftNumber: Int? = null,
    @SerializedName("shift_start")
    val shiftStart: String? = null,
    @SerializedName("shift_end")
    val shiftEnd: String? = null,
    @SerializedName("check_in_time")
    val checkInTime: String? = null,
    @SerializedName("check_out_time")
    val checkOutTime: String? = null,
    @SerializedName("working_hours")
    val workingHours: String? = null,
    @SerializedName("total_working_hours")
    val totalWorkingHours: String? = null,  // Total hours for the day
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("status_text")
    val statusText: String? = null,
    @SerializedName("status_color")
    val statusColor: String? = null,
    @SerializedName("session_status")
    val sessionStatus: String? = null,
    @SerializedName("session_id")
    val sessionId: Int? = null,
    @SerializedName("sessions")
    val sessions: List<DutySession> = emptyList(),  // All sessions for this day
    @SerializedName("session_count")
    val sessionCount: Int = 0,
    @SerializedName("is_completed")
    val isCompleted: Boolean = false
)
