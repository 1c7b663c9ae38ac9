package com.mitarex.app.screens

import android.content.Context
import com.mitarex.app.viewmodels.DashboardViewModel

/**
 * Load the Kamgiri data, then wait briefly.
 */
internal suspend fun loadKamgiriThenWait(
    viewModel: DashboardViewModel,
    context: Context
) {
    viewModel.loadKamgiriData(context, null)
    // Gives the load 500 ms before callers read its results.
    kotlinx.coroutines.delay(500) // Wait for data to load
}
