/*
 * Request body for a hold-duty call, turned into JSON by Gson using the snake_case keys from the
 * @SerializedName annotations.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

/**
 * Location, accuracy and device info default to null, so a hold can be built without a position
 * fix.
 */
data class HoldDutyRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("action") val action: String,
    @SerializedName("reason") val reason: String,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("accuracy") val accuracy: Float? = null,
    @SerializedName("device_info") val deviceInfo: String? = null
)
