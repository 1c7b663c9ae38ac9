/*
 * Describes an employee record as Gson reads it from JSON, mapping snake_case keys to camelCase
 * properties, with optional password, ordering, station, login and device-registration details.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * The first six properties have non-null types and no defaults, so code that constructs this
 * directly must supply them; every later property defaults to null.
 */
data class Employee(
    @SerializedName("id")
    val id: Int,
    @SerializedName("station_id")
    val stationId: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("buckle_no")
    val buckleNo: String,
    @SerializedName("designation")
    val designation: String,
    @SerializedName("mobile")
    val mobile: String,
    @SerializedName("password")
    val password: String? = null,
    @SerializedName("hierarchy_order")
    val hierarchyOrder: Int? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,

    // Name of the employee's station
    @SerializedName("station_name")
    val stationName: String? = null,
    @SerializedName("device_id_registered")
    val deviceIdRegistered: Boolean? = null,
    @SerializedName("last_login_at")
    val lastLoginAt: String? = null
)
