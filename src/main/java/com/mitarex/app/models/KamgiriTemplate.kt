package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

// কামগিরি Template Model - কামিগিরির ছক
data class KamgiriTemplate(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("station_id")
    val stationId: Int,
    
    @SerializedName("template_name")
    val templateName: String,
    
    @SerializedName("description")
    val description: String? = null,
    
    @SerializedName("columns")
    val columns: List<String> = emptyList(),
    
    @SerializedName("row_headers")
    val rowHeaders: List<String> = emptyList(),
    
    @SerializedName("rows_count")
    val rowsCount: Int = 1,
    
    @SerializedName("has_row_total")
    val hasRowTotal: Boolean = false,
    
    @SerializedName("row_total_label")
    val rowTotalLabel: String = "Total",
    
    @SerializedName("is_active")
    val isActive: Boolean = true,
    
    @SerializedName("assigned_count")
    val assignedCount: Int = 0,
    
    @SerializedName("creator_name")
    val creatorName: String? = null,
    
    @SerializedName("created_at")
    val createdAt: String? = null
)
