/*
 * Maps a JSON hold-duty response onto Kotlin properties through Gson's SerializedName keys.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, and the times and duration stay unparsed strings.
 */
data class HoldDutyResponseData(
    @SerializedName("hold_duty_id") val holdDutyId: Int? = null,
    @SerializedName("hold_start_time") val holdStartTime: String? = null,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("hold_duration") val holdDuration: String? = null,
    @SerializedName("resume_time") val resumeTime: String? = null
)
