package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// Device reset response
data class DeviceResetResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String
)
