package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// ============================================================================
// DEVICE MANAGEMENT MODELS
// ============================================================================

// Device info
data class DeviceInfo(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("device_name")
    val deviceName: String? = null,
    @SerializedName("android_version")
    val androidVersion: String? = null,
    @SerializedName("app_version")
    val appVersion: String? = null,
    @SerializedName("last_used_at")
    val lastUsedAt: String? = null
)
