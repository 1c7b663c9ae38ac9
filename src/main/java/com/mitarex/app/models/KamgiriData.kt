/*
 * Gson model for a string table with numeric totals.
 */
package com.mitarex.app.models

import com.google.gson.annotations.SerializedName

data class KamgiriData(
    @SerializedName("rows") val rows: List<List<String>> = emptyList(),
    @SerializedName("totals") val totals: List<Double> = emptyList()
)
