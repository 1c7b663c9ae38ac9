package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Describes a single template per response, carrying its own submission, edit permission and
 * unlock window. Every parameter has a default, so Kotlin emits a no-argument constructor and Gson
 * keeps these defaults for keys the server leaves out.
 */
data class KamgiriResponseLegacy(
    @SerializedName("template_id") val templateId: Int = 0,
    @SerializedName("template_name") val templateName: String = "",
    @SerializedName("description") val description: String? = null,
    @SerializedName("columns") val columns: List<String> = emptyList(),
    @SerializedName("row_headers") val rowHeaders: List<String> = emptyList(),
    @SerializedName("rows_count") val rowsCount: Int = 1,
    @SerializedName("has_total") val hasTotal: Boolean = false,
    @SerializedName("has_row_total") val hasRowTotal: Boolean? = null,
    @SerializedName("total_label") val totalLabel: String = "Total",
    @SerializedName("row_total_label") val rowTotalLabel: String? = null,
    @SerializedName("submission") val submission: KamgiriSubmission? = null,
    @SerializedName("can_edit") val canEdit: Boolean = true,
    @SerializedName("has_assignment") val hasAssignment: Boolean = true,
    @SerializedName("submission_date") val submissionDate: String? = null,
    @SerializedName("is_unlocked") val isUnlocked: Boolean = false,
    @SerializedName("unlocked_until") val unlockedUntil: String? = null
) {
    // Row-total settings take precedence over the general total settings when present
    val effectiveHasTotal: Boolean get() = hasRowTotal ?: hasTotal
    /**
     * An explicit false in hasRowTotal still overrides hasTotal = true, because only null falls
     * back. A null rowTotalLabel yields totalLabel, which defaults to "Total".
     */
    val effectiveTotalLabel: String get() = rowTotalLabel ?: totalLabel
}
