package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * 📅 Calendar Day model - calendar ke ek din ko represent karta hai
 *
 * Har din ka date, attendance status, aur kamgiri unlock hai ya nahi sab kuch yaha.
 * API response se direct map hota hai is model me.
 */
data class CalendarDay(
    @SerializedName("date")
    val date: String,                     // "2026-02-15"

    @SerializedName("day")
    val day: Int,                         // 15 (calendar me dikhane ke liye)

    @SerializedName("is_today")
    val isToday: Boolean = false,         // true agar aaj ka din hai

    @SerializedName("attendance")
    val attendance: CalendarAttendance? = null,  // Attendance data (null ho sakta hai)

    @SerializedName("kamgiri_submitted")
    val kamgiriSubmitted: Boolean = false, // Kamgiri bhar di gayi ya nahi

    @SerializedName("is_unlocked")
    val isUnlocked: Boolean = false,      // Kamgiri fill karne allowed hai ya nahi

    @SerializedName("status_color")
    val statusColor: String? = null       // Status ka color, jaise "#4CAF50"
)
