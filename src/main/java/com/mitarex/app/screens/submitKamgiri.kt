/*
 * Saves kamgiri data for the chosen template and date, then decides what follows. After a
 * successful save it reloads kamgiri data and stops unless the flow began from checkout. In that
 * case it waits briefly, reads the refreshed response and either finishes checkout, opens the
 * template list for unsubmitted templates, or auto-checks-out when one was pending.
 */
package com.mitarex.app.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mitarex.app.models.Employee
import com.mitarex.app.models.KamgiriData
import com.mitarex.app.models.KamgiriResponse
import com.mitarex.app.viewmodels.DashboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun submitKamgiri(
    viewModel: DashboardViewModel,
    context: Context,
    data: KamgiriData,
    kamgiriTemplateId: MutableState<Int>,
    kamgiriSelectedDate: MutableState<String>,
    kamgiriSaved: MutableState<Boolean>,
    isKamgiriFromCheckout: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoadingKamgiriForCheckout: MutableState<Boolean>,
    showKamgiriDialog: MutableState<Boolean>,
    employee: Employee,
    kamgiriResponse: State<KamgiriResponse?>,
    pendingCheckoutAfterKamgiri: MutableState<Boolean>,
    resetKamgiriState: () -> Unit,
    showCheckOutDialog: MutableState<Boolean>,
    showTemplateListDialog: MutableState<Boolean>
) {
    // Any Exception from the save or the follow-up steps ends up as an error toast instead of
    // reaching the caller.
    try {
        val template = kamgiriTemplateId.value
        val selectedDate = kamgiriSelectedDate.value
        val success =
            viewModel.saveKamgiriData(
                context = context,
                templateId = template,
                data = data,
                date = selectedDate
            )
        if (success) {
            kamgiriSaved.value = true
            Toast.makeText(
                context,
                "✅ Kamgiri submitted successfully!",
                Toast.LENGTH_SHORT
            ).show()
            loadKamgiriData(
                scope = scope,
                isKamgiriFromCheckout = isKamgiriFromCheckout,
                isLoadingKamgiriForCheckout = isLoadingKamgiriForCheckout,
                showKamgiriDialog = showKamgiriDialog,
                employee = employee,
                viewModel = viewModel,
                context = context,
                fromCheckout = isKamgiriFromCheckout.value,
                specificDate = kamgiriSelectedDate.value
            )
            // Read after the reload call, which receives this state, so any change that call makes
            // to the flag is seen here.
            val isFromCheckoutNow = isKamgiriFromCheckout.value
            if (!isFromCheckoutNow) {
                return
            }
            // Half-second pause before reading kamgiriResponse, giving a reload still in progress
            // time to update it; a slower reload leaves the older or null value.
            delay(500)
            val updatedResponse = kamgiriResponse.value
            // All templates are submitted, so the dialog closes, checkout mode is cleared and the
            // view model drops its pending checkout.
            if (updatedResponse != null && updatedResponse.allSubmitted) {
                showKamgiriDialog.value = false
                val wasFromCheckout = isKamgiriFromCheckout.value
                isKamgiriFromCheckout.value = false
                viewModel.clearPendingCheckout()
                val pendingAfterKamgiri = pendingCheckoutAfterKamgiri.value
                // With a checkout still pending, the local flag is cleared first and checkout runs
                // automatically; otherwise the checkout dialog is shown again.
                if (wasFromCheckout && pendingAfterKamgiri) {
                    pendingCheckoutAfterKamgiri.value = false
                    performAutoCheckoutAfterKamgiri(
                        scope,
                        viewModel,
                        context,
                        resetKamgiriState,
                        pendingCheckoutAfterKamgiri
                    )
                    return
                }
                if (wasFromCheckout) {
                    showCheckOutDialog.value = true
                }
                return
            }
            // Reached when the response is null or some template is unsubmitted; a null response
            // gives no pending list and falls through to the pending-checkout check.
            showKamgiriDialog.value = false
            val pendingTemplates = updatedResponse?.templates?.filter { !it.isSubmitted }
            if (!pendingTemplates.isNullOrEmpty()) {
                showTemplateListDialog.value = true
                return
            }
            // No template list was opened, so a pending checkout runs automatically; without one
            // the function ends with nothing else shown.
            val pendingAfterKamgiri = pendingCheckoutAfterKamgiri.value
            if (pendingAfterKamgiri) {
                pendingCheckoutAfterKamgiri.value = false
                performAutoCheckoutAfterKamgiri(
                    scope,
                    viewModel,
                    context,
                    resetKamgiriState,
                    pendingCheckoutAfterKamgiri
                )
                return
            }
        } else {
            Toast.makeText(
                context,
                "❌ Failed to submit Kamgiri",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (exception: Exception) {
        Toast.makeText(
            context,
            "❌ Error: ${exception.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
