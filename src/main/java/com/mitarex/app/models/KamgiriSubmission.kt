package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// ─── Kamgiri Submission Models ────────────────────────────────
data class KamgiriSubmission(
    @SerializedName("id") val id: Int,
    @SerializedName("template_id") val templateId: Int,
    @SerializedName("employee_id") val employeeId: Int,
    @SerializedName("submission_date") val submissionDate: String,
    @SerializedName("data") val data: KamgiriData? = null,
    @SerializedName("status") val status: String = "submitted",
    @SerializedName("submitted_at") val submittedAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("remarks") val remarks: String? = null,
    @SerializedName("template_name") val templateName: String? = null,
    @SerializedName("can_edit") val canEdit: Boolean = false,
    @SerializedName("is_unlocked") val isUnlocked: Boolean = false,
    @SerializedName("unlocked_until") val unlockedUntil: String? = null
)
