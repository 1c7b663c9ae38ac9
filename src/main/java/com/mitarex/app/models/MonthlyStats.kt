package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * This month's totals; hours arrive as text such as "12.50".
 */
data class MonthlyStats(
    @SerializedName("present_days") val presentDays: Int = 0,
    @SerializedName("absent_days") val absentDays: Int = 0,
    @SerializedName("leave_days") val leaveDays: Int = 0,
    @SerializedName("total_hours") val totalHours: String? = null
)
