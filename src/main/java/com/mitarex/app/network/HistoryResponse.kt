/*
 * Holds one page of AttendanceHistory entries decoded by Gson, with totalHistory counting all
 * entries and currentPage against totalPages giving the position.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName
import com.mitarex.app.models.AttendanceHistory

data class HistoryResponse(
    @SerializedName("attendance_history")
    val attendanceHistory: List<AttendanceHistory>,
    @SerializedName("total_history")
    val totalHistory: Int,
    @SerializedName("current_page")
    val currentPage: Int,
    @SerializedName("total_pages")
    val totalPages: Int
)
