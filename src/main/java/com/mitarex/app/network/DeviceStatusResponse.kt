/*
 * Carries a device-status reply, with Gson mapping each snake_case JSON key onto its property.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

/**
 * Device fields are nullable, so replies omitting those keys leave them null.
 */
data class DeviceStatusResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("device_approved")
    val deviceApproved: Boolean? = null,
    @SerializedName("device_approval_status")
    val deviceApprovalStatus: String? = null,
    @SerializedName("approved_device_id")
    val approvedDeviceId: String? = null,
    @SerializedName("requires_logout")
    val requiresLogout: Boolean? = null
)
