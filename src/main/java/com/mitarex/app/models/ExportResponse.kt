package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// --- Export ---
data class ExportResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("file_url") val fileUrl: String? = null,
    @SerializedName("file_name") val fileName: String? = null
)
