/*
 * Describes hold-duty state as Gson reads it from JSON.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Absent flags read as false, meaning not on hold, and neither hold nor resume is allowed.
 */
data class HoldDutyStatus(
    @SerializedName("is_on_hold") val isOnHold: Boolean = false,
    @SerializedName("can_hold_duty") val canHoldDuty: Boolean = false,
    @SerializedName("can_resume_duty") val canResumeDuty: Boolean = false,
    @SerializedName("hold_duty_info") val holdDutyInfo: HoldDutyInfo? = null,
    @SerializedName("hold_duty_active") val holdDutyActive: Boolean = false
)
