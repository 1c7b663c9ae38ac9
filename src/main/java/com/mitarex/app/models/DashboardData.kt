/*
 * Holds the dashboard payload as one immutable value that Gson can fill from JSON. Each property
 * is mapped to a snake_case key through @SerializedName, and the Kotlin names differ from those
 * keys. Nested models such as duties, attendance, monthly stats and hold-duty status carry the
 * details, while plain booleans, messages and counts sit beside them at the top level. Every
 * constructor parameter has a default, so the class can also be built with no arguments.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Most lists default to empty, but shiftAttendance and todaySessions default to null, so readers
 * must handle null there. The totalDuties and totalHistory counts are separate fields and are not
 * computed from allDuties or dutyHistory.
 */
data class DashboardData(
    @SerializedName("current_duty") val currentDuty: EmployeeDutyView? = null,
    @SerializedName("all_duties") val allDuties: List<EmployeeDutyView> = emptyList(),
    @SerializedName("total_duties") val totalDuties: Int = 0,
    @SerializedName("today_attendance") val todayAttendance: Attendance? = null,
    @SerializedName("attendance_status") val attendanceStatus: AttendanceStatus? = null,
    @SerializedName("attendance_history") val attendanceHistory: List<AttendanceHistory> = emptyList(),
    @SerializedName("duty_history") val dutyHistory: List<DutyHistoryShift> = emptyList(),
    @SerializedName("total_history") val totalHistory: Int = 0,
    @SerializedName("monthly_stats") val monthlyStats: MonthlyStats? = null,
    @SerializedName("station_name") val stationName: String? = null,
    @SerializedName("employee") val employee: EmployeeData? = null,
    @SerializedName("action_status") val actionStatus: ActionStatus? = null,
    @SerializedName("hold_duty_status") val holdDutyStatus: HoldDutyStatus? = null,
    @SerializedName("shift_timings") val shiftTimings: List<String> = emptyList(),
    @SerializedName("duty_names") val dutyNames: List<String> = emptyList(),
    @SerializedName("has_active_duty") val hasActiveDuty: Boolean = false,
    @SerializedName("all_shifts_over") val allShiftsOver: Boolean = false,
    @SerializedName("auto_checkout") val autoCheckout: Boolean = false,
    @SerializedName("auto_checkout_message") val autoCheckoutMessage: String? = null,
    @SerializedName("hold_duty_active") val holdDutyActive: Boolean = false,
    @SerializedName("hold_duty_message") val holdDutyMessage: String? = null,
    @SerializedName("shift_attendance") val shiftAttendance: List<ShiftAttendance>? = null,
    @SerializedName("today_sessions") val todaySessions: List<TodaySession>? = null,
    @SerializedName("session_count") val sessionCount: Int = 0
)
