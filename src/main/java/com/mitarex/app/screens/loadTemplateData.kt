/*
 * Fills the Kamgiri sheet dialog from one template. Each field of the template is copied into its
 * own state holder. The grid is then taken from the submission or built empty, and the column
 * totals are worked out from that grid. Last, the template list is closed and the sheet opened.
 * columnTotals holds the rule for summing any grid.
 */
package com.mitarex.app.screens

import androidx.compose.runtime.MutableState
import com.mitarex.app.models.KamgiriTemplateData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Copy one template into the sheet dialog's state and open it: the submitted rows when there are
 * any, otherwise a blank grid of rowsCount rows by the template's columns.
 */
internal fun loadTemplateData(
    template: KamgiriTemplateData,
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
    showTemplateListDialog: MutableState<Boolean>,
    showKamgiriDialog: MutableState<Boolean>
) {
    selectedTemplate.value = template
    kamgiriTemplateId.value = template.templateId
    kamgiriTemplateName.value = template.templateName
    // A null description becomes an empty string, so the dialog never holds null here.
    kamgiriDescription.value = template.description ?: ""
    kamgiriColumns.value = template.columns
    kamgiriRowHeaders.value = template.rowHeaders
    // Row headers, when given, fix the number of rows.
    val rowCount = if (template.rowHeaders.isNotEmpty()) template.rowHeaders.size else template.rowsCount
    kamgiriRowCount.value = rowCount
    kamgiriHasTotal.value = template.hasTotal
    kamgiriTotalLabel.value = template.totalLabel
    kamgiriCanEdit.value = template.canEdit
    // With no submission date, the sheet is dated today in yyyy-MM-dd. Locale.US keeps the digits
    // ASCII whatever the device language is.
    kamgiriSelectedDate.value = template.submissionDate
        ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val submitted = template.submission?.data
    // Submitted rows are used as they are, even when their number differs from rowCount.
    kamgiriRows.value = if (submitted != null && submitted.rows.isNotEmpty()) {
        submitted.rows
    } else {
        // For 2 rows and 3 columns, this gives [["","",""],["","",""]].
        List(rowCount) { List(template.columns.size) { "" } }
    }
    // The totals are read back from kamgiriRows, so they match the grid just set. For example,
    // rows [["2","x"],["3.5"]] over 2 columns give [5.5, 0.0], because missing and non-numeric
    // cells count as 0.
    kamgiriTotals.value = columnTotals(kamgiriRows.value, template.columns.size)
    kamgiriSaved.value = template.isSubmitted
    // The list is closed before the sheet opens, so the two dialogs are never shown together.
    showTemplateListDialog.value = false
    showKamgiriDialog.value = true
}

/**
 * Sum of each column; a blank or non-numeric cell counts as 0.
 */
internal fun columnTotals(rows: List<List<String>>, columnCount: Int): List<Double> =
    List(columnCount) { column -> rows.sumOf { it.getOrNull(column)?.toDoubleOrNull() ?: 0.0 } }
