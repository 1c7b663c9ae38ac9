package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Today's attendance record. Every field has a default, so a missing key keeps it.
 */
data class Attendance(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("check_in_time") val checkInTime: String? = null,
    @SerializedName("check_out_time") val checkOutTime: String? = null,
    @SerializedName("working_hours") val workingHours: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("is_auto_checkout") val isAutoCheckout: Boolean = false
)
