/*
 * Data returned by check-out; total_hours arrives as a string and is not parsed here.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class CheckOutResponseData(
    @SerializedName("attendance_id") val attendanceId: Int,
    @SerializedName("check_out_time") val checkOutTime: String,
    @SerializedName("total_hours") val totalHours: String
)
