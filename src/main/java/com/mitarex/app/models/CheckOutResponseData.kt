package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * 🚪 Check-Out Response Data - Server se jo response aata hai check-out ke baad
 *
 * Isme total hours, session count, sab hai
 */
data class CheckOutResponseData(
    @SerializedName("status")
    val status: String,                          // Check-out ka status
    @SerializedName("total_working_hours")
    val totalWorkingHours: String? = null,       // Total working hours (text me)
    @SerializedName("session_count")
    val sessionCount: Int? = null,               // Sessions ki ginti
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("is_auto_checkout")
    val isAutoCheckout: Boolean = false,
    @SerializedName("shift_over")
    val shiftOver: Boolean = false,              // Shift ka time khatam hua ya nahi
    @SerializedName("shift_end_time")
    val shiftEndTime: String? = null,            // Shift ka end time
    @SerializedName("has_more_shifts")
    val hasMoreShifts: Boolean = false,          // Aur shifts remaining hain ya nahi
    @SerializedName("next_shift_number")
    val nextShiftNumber: Int? = null             // Agar aur shifts hain to kaun sa next hai
)
