package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// কামগিরি Template Data Response - ফুল ডেটা (সাবমিশন সহ)
data class KamgiriTemplateData(
    // With every parameter defaulted, Gson builds through the no-argument constructor and keys the
    // server leaves out keep their defaults.
    @SerializedName("template_id")
    val templateId: Int = 0,
    
    @SerializedName("template_name")
    val templateName: String = "",
    
    @SerializedName("description")
    val description: String? = null,
    
    @SerializedName("columns")
    val columns: List<String> = emptyList(),
    
    @SerializedName("row_headers")
    val rowHeaders: List<String> = emptyList(),
    
    @SerializedName("rows_count")
    val rowsCount: Int = 1,
    
    @SerializedName("has_total")
    val hasTotal: Boolean = false,
    
    @SerializedName("total_label")
    val totalLabel: String = "Total",
    
    @SerializedName("has_row_total")
    val hasRowTotal: Boolean = false,
    
    @SerializedName("row_total_label")
    val rowTotalLabel: String = "Total",
    
    @SerializedName("submission")
    val submission: KamgiriSubmission? = null,
    
    @SerializedName("is_submitted")
    val isSubmitted: Boolean = false,
    
    @SerializedName("can_edit")
    val canEdit: Boolean = true,
    
    @SerializedName("submission_date")
    val submissionDate: String? = null,
    
    @SerializedName("has_assignment")
    val hasAssignment: Boolean = true,
    
    @SerializedName("is_unlocked")
    val isUnlocked: Boolean = false,
    
    @SerializedName("unlocked_until")
    val unlockedUntil: String? = null
)
