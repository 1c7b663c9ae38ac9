/*
 * Sends an employee id, plus a date that Gson omits when null.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class DutyRequest(
    @SerializedName("employee_id")
    val employeeId: String,
    @SerializedName("date")
    val date: String? = null
)
