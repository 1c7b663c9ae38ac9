/*
 * Names an employee, an export format and a date range, sent as snake_case JSON keys.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class ExportRequest(
    @SerializedName("employee_id")
    val employeeId: String,
    @SerializedName("format")
    val format: String,
    @SerializedName("start_date")
    val startDate: String,
    @SerializedName("end_date")
    val endDate: String
)
