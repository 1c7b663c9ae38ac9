/*
 * Holds one duty assignment as Gson decodes it from the JSON keys in each annotation. Every
 * property has a default, so keys missing from the payload leave nulls or false.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Shift times and the duty date stay as raw strings. The four shift-state flags are kept exactly
 * as sent, so nothing here checks that at most one of them is true.
 */
data class EmployeeDutyView(
    @SerializedName("duty_point_id") val dutyPointId: Int? = null,
    @SerializedName("point_name") val pointName: String? = null,
    @SerializedName("location_address") val locationAddress: String? = null,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("geofence_radius") val geofenceRadius: Int? = null,
    @SerializedName("shift_start_time") val shiftStartTime: String? = null,
    @SerializedName("shift_end_time") val shiftEndTime: String? = null,
    @SerializedName("shift_number") val shiftNumber: Int? = null,
    @SerializedName("duty_date") val dutyDate: String? = null,
    @SerializedName("is_recurring") val isRecurring: Boolean = false,
    @SerializedName("is_shift_over") val isShiftOver: Boolean = false,
    @SerializedName("is_shift_active") val isShiftActive: Boolean = false,
    @SerializedName("is_future_shift") val isFutureShift: Boolean = false,
    @SerializedName("grace_period_minutes") val gracePeriodMinutes: Int? = null,
    @SerializedName("allocation_id") val allocationId: Int? = null
)
