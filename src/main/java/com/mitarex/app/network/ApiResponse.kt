/*
 * Generic reply envelope; data is nullable, so check it even when success is true.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T?
)
