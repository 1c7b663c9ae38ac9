package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// Device reset request
data class DeviceResetRequest(
    @SerializedName("employee_id")
    val employeeId: Int,
    @SerializedName("admin_token")
    val adminToken: String,
    @SerializedName("reason")
    val reason: String? = null
)
