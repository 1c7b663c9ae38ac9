/*
 * Closes the hold-duty dialog, asks the view model to start hold duty with the typed reason, and
 * reports the outcome in a long toast; only success reloads dashboard data.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mitarex.app.viewmodels.DashboardViewModel

internal suspend fun activateHoldDuty(
    viewModel: DashboardViewModel,
    context: Context,
    showHoldDutyDialog: MutableState<Boolean>,
    holdDutyReason: MutableState<String>
) {
    showHoldDutyDialog.value = false
    val reason = holdDutyReason.value
    val success = viewModel.holdDuty(context, reason)
    if (success) {
        Toast.makeText(
            context,
            "✅ Hold Duty activated! You can leave the duty point.",
            Toast.LENGTH_LONG
        ).show()
        viewModel.loadDashboardData()
    } else {
        val error = viewModel.error.value ?: "❌ Failed to activate Hold Duty"
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
    // The reason is cleared after both outcomes, so the next dialog opens empty.
    holdDutyReason.value = ""
}
