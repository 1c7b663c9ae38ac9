/*
 * Suspend wrapper handing the context to the view model's kamgiri loader.
 */
package com.mitarex.app.screens

import com.mitarex.app.viewmodels.DashboardViewModel
import android.content.Context

internal suspend fun loadKamgiriOnStart(viewModel: DashboardViewModel, context: Context) {
    viewModel.loadKamgiriData(context)
}
