/*
 * Schedules a one-shot background timer for each employee and timer type, and reports when it runs
 * out. startTimer builds a unique work name from the employee id and timer type, cancels
 * unfinished work under that name, and enqueues a delayed one-time request. stopTimer and
 * isTimerRunning look up the same name, while stopAllTimers cancels by a shared tag. When the
 * delay ends, doWork reads the id and type back from the input data. It then stops the
 * TimerManager timer and sends a TIMER_EXPIRED broadcast carrying both values.
 */
package com.mitarex.app.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class DutyTimerWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    
    companion object {
        private const val WORKER_TAG = "duty_timer_worker"
        private const val KEY_EMPLOYEE_ID = "employee_id"
        private const val KEY_TIMER_TYPE = "timer_type"
        private const val KEY_REMAINING_SECONDS = "remaining_seconds"
        
        fun startTimer(context: Context, remainingSeconds: Int, employeeId: Int, timerType: String) {
            val workManager = WorkManager.getInstance(context)
            
            // Cancel unfinished work for this employee and timer type
            val existingWork = workManager.getWorkInfosForUniqueWork(getWorkerKey(employeeId, timerType)).get()
            // The get() above blocks the calling thread until WorkManager returns the list; only
            // entries not yet finished are cancelled.
            for (info in existingWork) {
                if (!info.state.isFinished) {
                    workManager.cancelWorkById(info.id)
                }
            }
            
            val workData = Data.Builder()
                .putInt(KEY_EMPLOYEE_ID, employeeId)
                .putString(KEY_TIMER_TYPE, timerType)
                .putInt(KEY_REMAINING_SECONDS, remainingSeconds)
                .build()
            
            // Every constraint is switched off, so low battery, not charging, an active device or
            // low storage never holds the timer back.
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiresStorageNotLow(false)
                .build()
            
            // For example, remainingSeconds of 900 makes doWork run no sooner than 15 minutes
            // after enqueueing; the tag lets stopAllTimers reach every timer at once.
            val workRequest = OneTimeWorkRequest.Builder(DutyTimerWorker::class.java)
                .setConstraints(constraints)
                .setInputData(workData)
                .setInitialDelay(remainingSeconds.toLong(), TimeUnit.SECONDS)
                .addTag(WORKER_TAG)
                .build()
            
            // REPLACE drops any work still pending under the same name, so each employee and timer
            // type has at most one pending timer.
            workManager.enqueueUniqueWork(
                getWorkerKey(employeeId, timerType),
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }
        
        fun stopTimer(context: Context, employeeId: Int, timerType: String) {
            val workManager = WorkManager.getInstance(context)
            // Same key as startTimer, so only this employee's timer of this type is cancelled and
            // other types stay scheduled.
            workManager.cancelUniqueWork(getWorkerKey(employeeId, timerType))
        }
        
        fun stopAllTimers(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Cancels every request carrying the shared tag, across all employees and timer types.
            workManager.cancelAllWorkByTag(WORKER_TAG)
        }
        
        @Throws(InterruptedException::class, ExecutionException::class)
        fun isTimerRunning(context: Context, employeeId: Int, timerType: String): Boolean {
            val workManager = WorkManager.getInstance(context)
            // Blocks until WorkManager answers; an empty list gives false, and any work not yet
            // finished counts as running.
            val workInfos = workManager.getWorkInfosForUniqueWork(getWorkerKey(employeeId, timerType)).get()
            return workInfos.any { !it.state.isFinished }
        }
        
        private fun getWorkerKey(employeeId: Int, timerType: String): String {
            // Example: employee 42 with type "location" gives duty_timer_42_location; the type is
            // used verbatim, so each distinct string gets its own timer.
            return "duty_timer_${employeeId}_${timerType}"
        }
    }
    
    override fun doWork(): Result {
        // -1 and "location" are used only when the input data lacks these keys.
        val employeeId = inputData.getInt(KEY_EMPLOYEE_ID, -1)
        val timerType = inputData.getString(KEY_TIMER_TYPE) ?: "location"
        
        Log.d("DutyTimerWorker", "⏰ Timer expired for employee: $employeeId, type: $timerType")
        
        val context = applicationContext
        val timerManager = TimerManager.getInstance(context)
        
        // Stop the timer and trigger expiration
        timerManager.stopTimer()
        
        // Broadcast timer expiration
        val intent = Intent("com.mitarex.TIMER_EXPIRED").apply {
            putExtra("employee_id", employeeId)
            putExtra("timer_type", timerType)
        }
        // Receivers of this action read employee_id and timer_type from the extras; an id of -1
        // means the input data carried none.
        context.sendBroadcast(intent)
        
        // Success is returned once the broadcast is sent, so WorkManager does not retry this
        // one-time request.
        return Result.success()
    }
}
