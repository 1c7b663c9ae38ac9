package com.mitarex.app.viewmodels

import android.content.Context
import android.util.Log

internal class TimerExpiryCheckoutSecond(private val model: DashboardViewModel, private val context: Context) {
    suspend operator fun invoke() {
        Log.d("DashboardVM", "⏰ Timer expired - Auto checkout")
        // Flags are reset before the checkout call, so the timer reads as stopped even while
        // checkout is pending.
        model._isTimerRunning.value = false
        model._timerRemainingSeconds.value = 0
        model._timerSessionActive.value = false
        model.timerStarted = false
        model.timerRestored = false

        // Auto checkout
        model.autoCheckOut(context)
    }
}
