/*
 * Kamgiri history request body: only employeeId must be given, since action defaults to history
 * and limit to 100.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class KamgiriHistoryRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("action") val action: String = "history",
    @SerializedName("limit") val limit: Int = 100
)
