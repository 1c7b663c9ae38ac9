/*
 * Carries one leave record that Gson decodes using the annotated keys.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Most parameters have no default, so the "approved" status is filled in only when Kotlin code
 * calls the constructor.
 */
data class EmployeeLeave(
    @SerializedName("id") val id: Int,
    @SerializedName("employee_id") val employeeId: Int,
    @SerializedName("leave_type") val leaveType: String,
    @SerializedName("leave_date_from") val leaveDateFrom: String,
    @SerializedName("leave_date_to") val leaveDateTo: String,
    @SerializedName("total_days") val totalDays: Double,             // Supports fractional days
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("status") val status: String = "approved"
)
