/*
 * Describes a paged history query for one employee with optional search and date filters.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

/**
 * Defaults request page 1 with limit 10.
 */
data class HistoryRequest(
    @SerializedName("employee_id")
    val employeeId: String,
    @SerializedName("search")
    val search: String? = null,
    @SerializedName("start_date")
    val startDate: String? = null,
    @SerializedName("end_date")
    val endDate: String? = null,
    @SerializedName("page")
    val page: Int = 1,
    @SerializedName("limit")
    val limit: Int = 10
)
