/*
 * Holds the check-in and check-out state read from a JSON response, mapping each snake_case key to
 * a property through Gson's SerializedName. Flags such as showCheckIn or canCheckout, shift times,
 * messages and counts are plain values with no logic of their own, so any choice of which actions
 * to offer is made by code that reads them.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin provides a no-argument constructor that Gson uses. A
 * key missing from the JSON therefore leaves false, zero, null or an empty list. Times stay as raw
 * strings and are never parsed here.
 */
data class ActionStatus(
    @SerializedName("is_shift_over")
    val isShiftOver: Boolean = false,
    @SerializedName("shift_start_time")
    val shiftStartTime: String? = null,
    @SerializedName("shift_end_time")
    val shiftEndTime: String? = null,
    @SerializedName("has_duty")
    val hasDuty: Boolean = false,
    @SerializedName("has_active_session")
    val hasActiveSession: Boolean = false,
    @SerializedName("show_check_in")
    val showCheckIn: Boolean = false,
    @SerializedName("show_check_out")
    val showCheckOut: Boolean = false,
    @SerializedName("show_hold_duty")
    val showHoldDuty: Boolean = false,
    @SerializedName("show_resume_duty")
    val showResumeDuty: Boolean = false,
    @SerializedName("is_on_hold")
    val isOnHold: Boolean = false,
    @SerializedName("can_checkin")
    val canCheckin: Boolean = false,
    @SerializedName("can_checkout")
    val canCheckout: Boolean = false,
    @SerializedName("active_session_time")
    val activeSessionTime: String? = null,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("warning_message")
    val warningMessage: String? = null,
    @SerializedName("total_duties")
    val totalDuties: Int = 0,
    @SerializedName("duty_names")
    val dutyNames: List<String> = emptyList(),
    @SerializedName("shift_timings")
    val shiftTimings: List<String> = emptyList(),
    @SerializedName("hold_duty_info")
    val holdDutyInfo: HoldDutyInfo? = null,
    @SerializedName("next_shift_start")
    val nextShiftStart: String? = null,
    @SerializedName("auto_checkout_triggered")
    val autoCheckoutTriggered: Boolean = false,
    @SerializedName("auto_checkout_message")
    val autoCheckoutMessage: String? = null,
    @SerializedName("session_number")
    val sessionNumber: Int = 0,
    @SerializedName("total_sessions")
    val totalSessions: Int = 0
)
