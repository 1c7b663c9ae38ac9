package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Today's attendance state as the server sums it up; status_color is a "#RRGGBB" string.
 */
data class AttendanceStatus(
    @SerializedName("status") val status: String? = null,
    @SerializedName("status_text") val statusText: String? = null,
    @SerializedName("status_color") val statusColor: String? = null,
    @SerializedName("is_checked_in") val isCheckedIn: Boolean = false,
    @SerializedName("is_checked_out") val isCheckedOut: Boolean = false
)
