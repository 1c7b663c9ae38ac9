/*
 * Runs when the countdown reaches zero: it clears the model's timer state so that no countdown
 * shows as running, then performs the automatic checkout.
 */
package com.mitarex.app.viewmodels

import android.content.Context
import android.util.Log

internal class TimerExpiryCheckout(private val model: DashboardViewModel, private val context: Context) {
    suspend operator fun invoke() {
        Log.d("DashboardVM", "⏰ Timer expired - Auto checkout")
        model._isTimerRunning.value = false
        model._timerRemainingSeconds.value = 0
        model._timerSessionActive.value = false
        model.timerStarted = false
        model.timerRestored = false

        // Auto checkout
        model.autoCheckOut(context)
    }
}
