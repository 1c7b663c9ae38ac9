/*
 * Carries an employee's identity, station and device-binding state as Gson decodes it from JSON
 * with snake_case keys.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Unlike Employee, stationName is required and there is no password, and deviceBound defaults to
 * false rather than null when constructed in code without that argument.
 */
data class EmployeeData(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("name")
    val name: String,
    
    @SerializedName("buckle_no")
    val buckleNo: String,
    
    @SerializedName("designation")
    val designation: String,
    
    @SerializedName("mobile")
    val mobile: String,
    
    @SerializedName("station_id")
    val stationId: Int,
    
    @SerializedName("station_name")
    val stationName: String,
    
    // Whether this employee already has a bound device
    @SerializedName("device_bound")
    val deviceBound: Boolean = false,
    
    // Last device used for login (nullable)
    @SerializedName("last_login_device")
    val lastLoginDevice: String? = null
)
