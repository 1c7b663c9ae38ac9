/*
 * Counts down an auto-checkout timer as a chain of one-shot WorkManager jobs, each carrying the
 * remaining seconds and, until the last, enqueueing its successor a second later. The caller's
 * completion callback lives in an in-memory map keyed by employee. cancelTimer clears both the
 * tagged jobs and that entry, and the final tick checks out and runs the callback.
 */
package com.mitarex.app.workers

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.mitarex.app.network.RetrofitClient
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.repository.DashboardRepository
import com.mitarex.app.viewmodels.DashboardViewModel

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Background worker that counts down the auto-checkout timer
 */
class TimerWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val KEY_EMPLOYEE_ID = "employee_id"
        private const val KEY_REMAINING_SECONDS = "remaining_seconds"
        private const val KEY_TIMER_TYPE = "timer_type"

        /**
         * Each employee's completion callback, run once when that employee's chain reaches zero. It
         * lives in memory only, as a callback cannot go into the work's input data.
         */
        private val completionCallbacks = ConcurrentHashMap<Int, () -> Unit>()

        /**
         * Starts a new chain for the employee and replaces any earlier one; the first tick runs
         * after a one-second delay.
         */
        fun scheduleTimer(context: Context, employeeId: Int, seconds: Int, timerType: String, onComplete: () -> Unit) {
            // Cancel any existing timer for this employee
            cancelTimer(context, employeeId)
            // Stored after cancelTimer, which removes this employee's entry, so that the new
            // callback is not dropped.
            completionCallbacks[employeeId] = onComplete

            val workRequest = OneTimeWorkRequestBuilder<TimerWorker>()
                .setInitialDelay(1, TimeUnit.SECONDS) // Start after 1 second
                .setInputData(
                    workDataOf(
                        KEY_EMPLOYEE_ID to employeeId,
                        KEY_REMAINING_SECONDS to seconds,
                        KEY_TIMER_TYPE to timerType
                    )
                )
                .addTag("timer_$employeeId")
                .build()

            WorkManager.getInstance(context).enqueue(workRequest)
        }

        fun cancelTimer(context: Context, employeeId: Int) {
            // Every tick shares the per-employee tag, so this reaches whichever tick is pending.
            WorkManager.getInstance(context).cancelAllWorkByTag("timer_$employeeId")
            completionCallbacks.remove(employeeId)
        }
    }

    override suspend fun doWork(): Result {
        val employeeId = inputData.getInt(KEY_EMPLOYEE_ID, 0)
        val remainingSeconds = inputData.getInt(KEY_REMAINING_SECONDS, 0)
        val timerType = inputData.getString(KEY_TIMER_TYPE) ?: "location"

        // Zero is what getInt returns when no id was supplied; such work fails without touching
        // the timer.
        if (employeeId == 0) {
            return Result.failure()
        }

        // A chain started at 3 runs with 3 and then 2, each run enqueueing the next, and expires
        // on the run with 1; any start at or below 1 expires at once.
        if (remainingSeconds - 1 <= 0) {
            // Timer expired - auto checkout
            val authRepository = AuthRepository(applicationContext)
            val apiService = RetrofitClient.apiService
            val dashboardRepository = DashboardRepository(apiService)

            // Without a signed-in employee the chain ends here as a failure, and the stored
            // callback stays in place.
            val employee = authRepository.getCurrentEmployee() ?: return Result.failure()

            val viewModel = DashboardViewModel(authRepository, dashboardRepository)
            val checkedOut = viewModel.autoCheckOut(applicationContext)
            // The countdown is over either way, so the caller's completion logic runs.
            completionCallbacks.remove(employeeId)?.invoke()

            return if (checkedOut) {
                // Checkout successful - stop background timer
                viewModel.stopBackgroundTimer()
                Result.success()
            } else {
                Result.failure()
            }
        } else {
            // Timer still running - schedule next work
            val authRepository = AuthRepository(applicationContext)
            val apiService = RetrofitClient.apiService
            val dashboardRepository = DashboardRepository(apiService)

            // If no employee is stored, no next tick is enqueued and the chain ends quietly with
            // success.
            val employee = authRepository.getCurrentEmployee()

            if (employee != null) {
                val viewModel = DashboardViewModel(authRepository, dashboardRepository)
                viewModel.updateTimerRemaining(remainingSeconds - 1)

                // Schedule next tick
                val nextWork = OneTimeWorkRequestBuilder<TimerWorker>()
                    .setInitialDelay(1, TimeUnit.SECONDS)
                    .setInputData(
                        workDataOf(
                            KEY_EMPLOYEE_ID to employee.id,
                            KEY_REMAINING_SECONDS to (remainingSeconds - 1),
                            KEY_TIMER_TYPE to timerType
                        )
                    )
                    .addTag("timer_${employee.id}")
                    .build()

                // The next tick is tagged and keyed with the stored employee's id and keeps the
                // same timer type, so cancelTimer for that id still stops it.
                WorkManager.getInstance(applicationContext).enqueue(nextWork)
            }

            return Result.success()
        }
    }
}
