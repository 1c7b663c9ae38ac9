/*
 * Holds one of today's attendance sessions as Gson decodes it, with hold start and reason, duty
 * point, and the times of its shift.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Unlike ShiftAttendance and ShiftSession, id, sessionNumber and status have no defaults, so they
 * must be supplied when built in code.
 */
data class TodaySession(
    @SerializedName("id") val id: Int,
    @SerializedName("session_number") val sessionNumber: Int,
    @SerializedName("check_in_time") val checkInTime: String? = null,
    @SerializedName("check_out_time") val checkOutTime: String? = null,
    @SerializedName("status") val status: String,
    @SerializedName("hold_start_time") val holdStartTime: String? = null,
    @SerializedName("hold_reason") val holdReason: String? = null,
    @SerializedName("duty_point") val dutyPoint: String? = null,
    @SerializedName("shift_number") val shiftNumber: Int = 0,
    @SerializedName("shift_start_time") val shiftStartTime: String? = null,
    @SerializedName("shift_end_time") val shiftEndTime: String? = null
)
