/*
 * Closes the check-in dialog before the suspending check-in call, then shows a toast; success
 * refreshes dashboard data, and failure shows the view model's error or a fixed fallback.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mitarex.app.viewmodels.DashboardViewModel

internal suspend fun performCheckIn(
    viewModel: DashboardViewModel,
    context: Context,
    showCheckInDialog: MutableState<Boolean>
) {
    showCheckInDialog.value = false
    val success = viewModel.checkIn(context)
    if (success) {
        Toast.makeText(context, "✅ Check-in successful!", Toast.LENGTH_SHORT).show()
        viewModel.loadDashboardData()
    } else {
        val error = viewModel.error.value ?: "❌ Check-in failed"
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}
