/*
 * Two helpers for the dashboard's Kamgiri flow. One reloads a day's sheets through
 * DashboardViewModel and sets the flags that the dialog reads. The other finishes a check-out that
 * was held back until the sheets were done. Both change their flags at once and do the suspending
 * work in the caller's scope.
 */
package com.mitarex.app.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.mitarex.app.models.Employee
import com.mitarex.app.viewmodels.DashboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reload the Kamgiri sheets of a day in the given scope, so the caller goes on before the
 * result lands in the view model's state. fromCheckout marks whether a blocked check-out is
 * waiting on these sheets.
 */
internal fun loadKamgiriData(
    scope: CoroutineScope,
    isKamgiriFromCheckout: MutableState<Boolean>,
    isLoadingKamgiriForCheckout: MutableState<Boolean>,
    showKamgiriDialog: MutableState<Boolean>,
    employee: Employee,
    viewModel: DashboardViewModel,
    context: Context,
    fromCheckout: Boolean,
    specificDate: String? = null
) {
    // This is set before the coroutine starts, so it already holds the new value when this
    // function returns.
    isKamgiriFromCheckout.value = fromCheckout
    scope.launch {
        // The spinner shows only on the check-out path; a plain reload shows none.
        isLoadingKamgiriForCheckout.value = fromCheckout
        Log.d("KamgiriFlow", "📋 Loading Kamgiri for ${employee.id} on ${specificDate ?: "today"}")
        val response = viewModel.loadKamgiriData(context, specificDate)
        // The spinner flag is cleared whatever the response, so it never stays on after a failed
        // load.
        isLoadingKamgiriForCheckout.value = false
        // A sheet that could not be reloaded is not left open on stale data.
        if (response == null) {
            showKamgiriDialog.value = false
        }
    }
}

/**
 * Finish a check-out that waited on the Kamgiri sheets, once the last one is submitted.
 */
internal fun performAutoCheckoutAfterKamgiri(
    scope: CoroutineScope,
    viewModel: DashboardViewModel,
    context: Context,
    resetKamgiriState: () -> Unit,
    pendingCheckoutAfterKamgiri: MutableState<Boolean>
) {
    // The flag is cleared before the coroutine is launched, so it already reads false when this
    // returns, before the check-out itself runs.
    pendingCheckoutAfterKamgiri.value = false
    scope.launch {
        runAutoCheckOut(viewModel, context, resetKamgiriState)
    }
}
