/*
 * Holds one kamgiri submission as parsed by Gson, with the template's column names and row headers
 * beside its data. Every field is nullable and defaults to null, so callers must handle any key
 * the response leaves out.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Unlike KamgiriSubmission, the canEdit and isUnlocked flags here can be null rather than false.
 */
data class KamgiriSubmissionDetail(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("template_id") val templateId: Int? = null,
    @SerializedName("template_name") val templateName: String? = null,
    @SerializedName("columns") val columns: List<String>? = null,
    @SerializedName("row_headers") val rowHeaders: List<String>? = null,
    @SerializedName("data") val data: KamgiriData? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("submitted_at") val submittedAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("can_edit") val canEdit: Boolean? = null,
    @SerializedName("is_unlocked") val isUnlocked: Boolean? = null,
    @SerializedName("unlocked_until") val unlockedUntil: String? = null
)
