/*
 * Loads Kamgiri templates through the view model and, after a fixed pause, picks one of three
 * outcomes by how many templates the response holds. The caller owns every state holder passed in.
 * This function reads kamgiriResponse once and sets the dialog flags. It hands the remaining
 * holders on unchanged for the single-template case.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mitarex.app.models.KamgiriResponse
import com.mitarex.app.models.KamgiriTemplateData
import com.mitarex.app.viewmodels.DashboardViewModel

/**
 * Load the Kamgiri templates, wait briefly, then open the template list when there are
 * several, load the single template when there is one, or show a "no templates" toast and
 * the check-out dialog otherwise.
 */
internal suspend fun loadKamgiriTemplates(
    viewModel: DashboardViewModel,
    context: Context,
    kamgiriResponse: State<KamgiriResponse?>,
    showTemplateListDialog: MutableState<Boolean>,
    selectedTemplate: MutableState<KamgiriTemplateData?>,
    kamgiriTemplateId: MutableState<Int>,
    kamgiriTemplateName: MutableState<String>,
    kamgiriDescription: MutableState<String>,
    kamgiriColumns: MutableState<List<String>>,
    kamgiriRowHeaders: MutableState<List<String>>,
    kamgiriRowCount: MutableState<Int>,
    kamgiriHasTotal: MutableState<Boolean>,
    kamgiriTotalLabel: MutableState<String>,
    kamgiriCanEdit: MutableState<Boolean>,
    kamgiriSelectedDate: MutableState<String>,
    kamgiriRows: MutableState<List<List<String>>>,
    kamgiriTotals: MutableState<List<Double>>,
    kamgiriSaved: MutableState<Boolean>,
    showKamgiriDialog: MutableState<Boolean>,
    showCheckOutDialog: MutableState<Boolean>
) {
    viewModel.loadKamgiriData(context, null)
    // kamgiriResponse is read only once, after this pause, and is not watched for later changes.
    kotlinx.coroutines.delay(500) // Wait for data to load

    val response = kamgiriResponse.value
    // A null response is treated as an empty list, so it goes to the toast and check-out branch.
    val templates = response?.templates ?: emptyList()

    if (templates.isNotEmpty()) {
        // For example, with three templates only the list dialog flag is set, and no template data
        // is loaded until one is picked there.
        if (templates.size > 1) {
            showTemplateListDialog.value = true
        } else {
            // With exactly one template the list is skipped and that template goes straight to
            // loadTemplateData, together with both dialog flags.
            loadTemplateData(
                templates.first(),
                selectedTemplate,
                kamgiriTemplateId,
                kamgiriTemplateName,
                kamgiriDescription,
                kamgiriColumns,
                kamgiriRowHeaders,
                kamgiriRowCount,
                kamgiriHasTotal,
                kamgiriTotalLabel,
                kamgiriCanEdit,
                kamgiriSelectedDate,
                kamgiriRows,
                kamgiriTotals,
                kamgiriSaved,
                showTemplateListDialog,
                showKamgiriDialog
            )
        }
    } else {
        // With no templates, the toast is shown and check-out opens without any Kamgiri dialog.
        Toast.makeText(context, "No Kamgiri templates available", Toast.LENGTH_SHORT).show()
        showCheckOutDialog.value = true
    }
}
