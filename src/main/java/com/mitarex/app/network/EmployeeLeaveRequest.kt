/*
 * Wraps one employee id, serialized by Gson as employee_id.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName

data class EmployeeLeaveRequest(
    @SerializedName("employee_id")
    val employeeId: String
)
