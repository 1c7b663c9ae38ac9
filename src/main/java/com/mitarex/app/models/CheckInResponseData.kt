package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * 📷 Check-In Response Data - Server se jo response aata hai check-in ke baad
 *
 * Isme status, distance, session info, message sab hai
 */
data class CheckInResponseData(
    @SerializedName("status")
    val status: String,                      // Check-in ka status
    @SerializedName("distance")
    val distance: String? = null,            // Distance (server se text me)
    @SerializedName("session_id")
    val sessionId: Int? = null,              // Session ka ID
    @SerializedName("check_in_time")
    val checkInTime: String? = null,         // Check-in ka time
    @SerializedName("message")
    val message: String? = null,             // Success/error message
    @SerializedName("session_number")
    val sessionNumber: Int = 0,              // Session number jisme check-in hua
    @SerializedName("session_instance")
    val sessionInstance: Int = 0,            // Shift ke andar ka instance number
    @SerializedName("sessions_for_this_shift")
    val sessionsForThisShift: Int = 0        // Is shift ke liye sessions ki ginti
)
