package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// Device status check response
data class DeviceStatusResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("device_approved")
    val deviceApproved: Boolean? = null,
    @SerializedName("device_approval_status")
    val deviceApprovalStatus: String? = null,
    @SerializedName("requires_logout")
    val requiresLogout: Boolean? = null
)
