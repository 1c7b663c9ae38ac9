/*
 * Request body that saves a filled kamgiri form, sending the KamgiriData under the data key
 * together with its template id.
 */
package com.mitarex.app.network

import com.google.gson.annotations.SerializedName
import com.mitarex.app.models.KamgiriData

/**
 * action defaults to save, and submissionDate is null unless the caller gives one.
 */
data class KamgiriSaveRequest(
    @SerializedName("employee_id") val employeeId: String,
    @SerializedName("action") val action: String = "save",
    @SerializedName("template_id") val templateId: Int,
    @SerializedName("data") val data: KamgiriData,
    @SerializedName("submission_date") val submissionDate: String? = null
)
