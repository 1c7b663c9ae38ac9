/*
 * Request body that fetches a kamgiri submission by date; unlike KamgiriRequest, its date is
 * non-null and has no default.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class KamgiriSubmissionByDateRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("action") val action: String = "get_by_date",
    @SerializedName("date") val date: String // required
)
