/*
 * Holds one duty point's identifier, name, centre coordinates and radius as a value.
 */
package com.mitarex.app.utils

data class DutyPointGeofence(
    val id: Int,
    val pointName: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float
)
