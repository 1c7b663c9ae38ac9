/*
 * Closes the check-out dialog, runs check-out and reports the result by toast; only on success
 * does it cancel scheduled shift-end work, stop the shift-end foreground service, reload the
 * dashboard and reset kamgiri state through the caller's callback.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mitarex.app.utils.ShiftEndScheduler
import com.mitarex.app.viewmodels.DashboardViewModel

internal suspend fun performCheckOut(
    viewModel: DashboardViewModel,
    context: Context,
    resetKamgiriState: () -> Unit,
    showCheckOutDialog: MutableState<Boolean>
) {
    showCheckOutDialog.value = false
    val success = viewModel.checkOut(context)
    if (success) {
        Toast.makeText(context, "✅ Check-out successful!", Toast.LENGTH_SHORT).show()
        ShiftEndScheduler.cancelShiftEndScheduled(context)
        viewModel.stopShiftEndForegroundService(context)
        viewModel.loadDashboardData()
        resetKamgiriState()
    } else {
        val error = viewModel.error.value ?: "❌ Check-out failed"
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}
