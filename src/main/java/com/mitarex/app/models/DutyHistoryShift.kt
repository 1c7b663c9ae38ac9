/*
 * Describes one scheduled shift on a date, deserialized by Gson through snake_case @SerializedName
 * keys, with its DutySession list and day totals.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * isRecurring is an Int flag here. The defaults (status "absent", gracePeriod 15) apply only when
 * the JSON lacks those keys.
 */
data class DutyHistoryShift(
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("shift_number")
    val shiftNumber: Int = 0,
    @SerializedName("duty_point")
    val dutyPoint: String? = null,
    @SerializedName("is_recurring")
    val isRecurring: Int = 0,
    @SerializedName("shift_start")
    val shiftStart: String? = null,
    @SerializedName("shift_end")
    val shiftEnd: String? = null,
    @SerializedName("grace_period")
    val gracePeriod: Int = 15,
    @SerializedName("sessions")
    val sessions: List<DutySession> = emptyList(),
    @SerializedName("total_working_hours")
    val totalWorkingHours: String? = null,  // Total hours for the day
    @SerializedName("status")
    val status: String = "absent",
    @SerializedName("status_text")
    val statusText: String? = null,
    @SerializedName("status_color")
    val statusColor: String? = null
)
