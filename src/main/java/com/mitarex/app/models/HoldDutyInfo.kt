/*
 * Holds a duty hold's reason, start time and status as non-null strings.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

data class HoldDutyInfo(
    @SerializedName("reason") val reason: String,
    @SerializedName("started_at") val startedAt: String,
    @SerializedName("status") val status: String
)
