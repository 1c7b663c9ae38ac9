/*
 * Gson target for the login reply: a success flag and message, plus an optional employee, token,
 * error code and logout flag.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName
import com.mitarex.app.models.Employee

/**
 * The employee can arrive under either the data key or the employee key, and each field stays null
 * when its key is absent.
 */
data class LoginResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String,
    @SerializedName("data")
    val data: Employee? = null,
    @SerializedName("employee")
    val employee: Employee? = null,
    @SerializedName("token")
    val token: String? = null,
    @SerializedName("error_code")
    val errorCode: String? = null,
    @SerializedName("requires_logout")
    val requiresLogout: Boolean? = null
)
