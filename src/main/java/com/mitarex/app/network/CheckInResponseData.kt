/*
 * Data returned by a successful check-in: the record id and check-in time.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class CheckInResponseData(
    @SerializedName("attendance_id") val attendanceId: Int,
    @SerializedName("check_in_time") val checkInTime: String
)
