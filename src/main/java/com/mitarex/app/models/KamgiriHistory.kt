/*
 * Models one Kamgiri history entry as Gson reads it from JSON. It is a dated template submission
 * whose row headers, column names and KamgiriData grid describe its table, plus status, edit and
 * unlock fields.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Timestamps and unlockedUntil stay raw strings, and data is null when the grid is absent.
 */
data class KamgiriHistory(
    @SerializedName("id") val id: Int,
    @SerializedName("date") val date: String,
    @SerializedName("template_id") val templateId: Int = 0,
    @SerializedName("template_name") val templateName: String,
    @SerializedName("row_headers") val rowHeaders: List<String> = emptyList(),
    @SerializedName("columns") val columns: List<String> = emptyList(),
    @SerializedName("data") val data: KamgiriData? = null,
    @SerializedName("status") val status: String,
    @SerializedName("submitted_at") val submittedAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false,
    @SerializedName("is_unlocked") val isUnlocked: Boolean = false,
    @SerializedName("unlocked_until") val unlockedUntil: String? = null,
    @SerializedName("has_row_total") val hasRowTotal: Boolean = false
)
