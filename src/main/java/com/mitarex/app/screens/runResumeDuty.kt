/*
 * Calls resumeDuty and reports the result with a toast. The dashboard reloads only on success, and
 * failure shows the view model's error or a fixed message.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import com.mitarex.app.viewmodels.DashboardViewModel

/**
 * Run the resume-duty flow and surface the result to the user.
 */
internal suspend fun runResumeDuty(
    viewModel: DashboardViewModel,
    context: Context
) {
    val success = viewModel.resumeDuty(context)
    if (success) {
        Toast.makeText(context, "✅ Duty resumed successfully!", Toast.LENGTH_SHORT).show()
        viewModel.loadDashboardData()
    } else {
        Toast.makeText(
            context,
            viewModel.error.value ?: "❌ Failed to resume duty",
            Toast.LENGTH_LONG
        ).show()
    }
}
