/*
 * Gson maps the hold_id and status fields of a hold reply.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class HoldDutyResponseData(
    @SerializedName("hold_id") val holdId: Int,
    @SerializedName("status") val status: String
)
