/*
 * Carries a server reply about assigned templates and their submission state, with JSON keys
 * mapped by Gson through the SerializedName annotations.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for this
 * class.
 */
data class KamgiriResponse(
    @SerializedName("has_assignment") val hasAssignment: Boolean = false,
    @SerializedName("templates") val templates: List<KamgiriTemplateData> = emptyList(),
    @SerializedName("total_templates") val totalTemplates: Int = 0,
    @SerializedName("all_submitted") val allSubmitted: Boolean = false,
    @SerializedName("submission_date") val submissionDate: String? = null,
    @SerializedName("is_today") val isToday: Boolean = false
)
