/*
 * Month and year body for calendar and kamgiri-submission lookups; action is sent as "calendar"
 * unless overridden.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class CalendarRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("action") val action: String = "calendar",
    @SerializedName("month") val month: Int,
    @SerializedName("year") val year: Int
)
