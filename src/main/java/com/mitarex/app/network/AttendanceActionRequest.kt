/*
 * Body shared by check-in and check-out; under Gson defaults, null location and device fields are
 * dropped from the JSON, while is_auto_checkout always goes out.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class AttendanceActionRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null,
    @SerializedName("accuracy") val accuracy: Float? = null,
    @SerializedName("device_info") val deviceInfo: String? = null,
    @SerializedName("is_auto_checkout") val isAutoCheckout: Boolean = false
)
