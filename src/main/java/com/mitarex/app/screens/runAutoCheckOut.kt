/*
 * Calls autoCheckOut and reports the result with a toast. Only on success does it reload the
 * dashboard and then run the caller's resetKamgiriState callback.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import com.mitarex.app.viewmodels.DashboardViewModel

/**
 * Run the auto-checkout flow and surface the result to the user.
 */
internal suspend fun runAutoCheckOut(
    viewModel: DashboardViewModel,
    context: Context,
    resetKamgiriState: () -> Unit
) {
    val success = viewModel.autoCheckOut(context)
    if (success) {
        Toast.makeText(context, "⏰ Auto-checkout completed successfully!", Toast.LENGTH_SHORT).show()
        viewModel.loadDashboardData()
        resetKamgiriState()
    } else {
        // On failure it prefers the view model's error text and falls back to a fixed message,
        // shown for longer.
        Toast.makeText(
            context,
            viewModel.error.value ?: "❌ Auto-checkout failed",
            Toast.LENGTH_LONG
        ).show()
    }
}
