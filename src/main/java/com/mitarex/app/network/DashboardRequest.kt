/*
 * Paged dashboard query defaulting to page 1 with limit 10; a null date or search is omitted under
 * Gson defaults.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class DashboardRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("date") val date: String? = null,
    @SerializedName("search") val search: String? = null,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("limit") val limit: Int = 10
)
