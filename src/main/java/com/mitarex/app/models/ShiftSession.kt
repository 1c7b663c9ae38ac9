/*
 * One check-in and check-out pair inside a shift, read by Gson. Its time keys are camelCase rather
 * than snake_case.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

data class ShiftSession(
    @SerializedName("session_instance") val sessionInstance: Int = 0,
    @SerializedName("checkInTime") val checkInTime: String? = null,
    @SerializedName("checkOutTime") val checkOutTime: String? = null,
    @SerializedName("status") val status: String = "completed"
)
