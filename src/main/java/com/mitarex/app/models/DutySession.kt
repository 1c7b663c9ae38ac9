/*
 * Holds one duty session record that Gson builds from JSON, mapping keys such as session_instance
 * to camelCase properties and keeping the times as raw strings.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key absent from the JSON leaves its field
 * null.
 */
data class DutySession(
    @SerializedName("checkIn")
    val checkIn: String? = null,
    
    @SerializedName("checkOut")
    val checkOut: String? = null,
    
    @SerializedName("workingHours")
    val workingHours: String? = null,
    
    @SerializedName("status")
    val status: String? = null,
    
    @SerializedName("id")
    val id: Int? = null,
    
    @SerializedName("session_instance")
    val sessionInstance: Int? = null
)
