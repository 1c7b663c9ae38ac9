/*
 * Holds one shift's attendance as Gson decodes it from snake_case JSON, with the shift's check-ins
 * nested as a list of ShiftSession. Every parameter has a default, so missing keys leave status
 * "absent", counts zero and sessions empty.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

data class ShiftAttendance(
    @SerializedName("shift_number") val shiftNumber: Int = 0,
    @SerializedName("duty_point_name") val dutyPointName: String? = null,
    @SerializedName("shift_start_time") val shiftStartTime: String? = null,
    @SerializedName("shift_end_time") val shiftEndTime: String? = null,
    @SerializedName("sessions") val sessions: List<ShiftSession> = emptyList(),
    @SerializedName("total_sessions") val totalSessions: Int = 0,
    @SerializedName("total_hours") val totalHours: String? = null,
    @SerializedName("status") val status: String = "absent",
    @SerializedName("status_text") val statusText: String? = null,
    @SerializedName("status_color") val statusColor: String? = null,
    @SerializedName("has_session") val hasSession: Boolean = false
)
