/*
 * Describes one session read from JSON through Gson. id, sessionNumber and checkInTime have no
 * defaults, while dutyPointName and duration may be null.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

data class ActiveSession(
    @SerializedName("id")
    val id: Int,
    @SerializedName("session_number")
    val sessionNumber: Int,
    @SerializedName("check_in_time")
    val checkInTime: String,
    @SerializedName("duty_point_name")
    val dutyPointName: String? = null,
    @SerializedName("duration")
    val duration: String? = null
)
