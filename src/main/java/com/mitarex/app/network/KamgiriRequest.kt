package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

// --- KAMGIRI API REQUESTS ---

data class KamgiriRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("action") val action: String = "get",
    @SerializedName("date") val date: String? = null
)
