/*
 * Schedules and runs a one-shot background job that automatically checks an employee out when
 * their shift ends. The companion object turns the shift end time into a delay from now and
 * enqueues unique work keyed by employee, and it can also cancel that work or query whether it is
 * pending. When the delay elapses and the network is connected, doWork builds a
 * DashboardViewModel, calls its auto check-out, shows a notification with the outcome, and either
 * stops the foreground service or asks WorkManager to retry.
 */
package com.mitarex.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.mitarex.app.R
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.viewmodels.DashboardViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShiftEndWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "ShiftEndWorker"
        /**
         * Base of the unique work name; "_<employeeId>" is appended, so each employee has at most
         * one pending check-out.
         */
        private const val WORK_NAME = "shift_end_checkout"
        private const val NOTIFICATION_CHANNEL_ID = "shift_end_worker_channel"
        /**
         * Every notification from this worker reuses this ID, so a later one replaces the earlier
         * one in the shade.
         */
        private const val NOTIFICATION_ID = 2003

        fun enqueueShiftEndCheckout(
            context: Context,
            shiftEndTime: String,
            employeeId: Int,
            employeeName: String
        ) {
            // These keys must match the ones read back in doWork; the employee ID is stored as an
            // Int and read with getInt.
            val inputData = workDataOf(
                "shift_end_time" to shiftEndTime,
                "employee_id" to employeeId,
                "employee_name" to employeeName
            )

            // Work runs only once a connection is available, so the actual run can come later than
            // the computed delay.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The delay is measured from the moment of scheduling, so the caller should enqueue
            // close to when the shift time is known.
            val delay = calculateDelay(shiftEndTime)

            val workRequest = OneTimeWorkRequestBuilder<ShiftEndWorker>()
                .setInputData(inputData)
                .setConstraints(constraints)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .addTag("shift_end_checkout")
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            // REPLACE cancels any earlier request under the same employee's name, so rescheduling
            // moves the time instead of adding a second check-out.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "${WORK_NAME}_$employeeId",
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )

            Log.d(TAG, "✅ Scheduled shift end checkout at $shiftEndTime (delay: ${delay}ms) for employee $employeeId")
        }

        /**
         * Returns milliseconds until the next occurrence of the given "HH:mm:ss" time today or
         * tomorrow; seconds in the input are dropped. For "18:30:45" at 17:00 the target is
         * 18:30:00, giving about 5,400,000 ms; at 19:00 the target moves to tomorrow, giving about
         * 84,600,000 ms.
         */
        private fun calculateDelay(shiftEndTime: String): Long {
            return try {
                val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val shiftEnd = timeFormat.parse(shiftEndTime)
                val calendar = Calendar.getInstance()
                // Only hour and minute are taken from the parsed time; the date part comes from
                // the current calendar day.
                calendar.set(Calendar.HOUR_OF_DAY, shiftEnd?.hours ?: 0)
                calendar.set(Calendar.MINUTE, shiftEnd?.minutes ?: 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                val now = System.currentTimeMillis()
                val shiftEndTimestamp = calendar.timeInMillis

                // If shift end time has passed today, schedule for tomorrow
                val scheduledTime = if (shiftEndTimestamp <= now) {
                    // 86,400,000 ms fits in an Int and is widened when added to the Long
                    // timestamp; an end time equal to now is also pushed to the next day.
                    shiftEndTimestamp + (24 * 60 * 60 * 1000) // Add 1 day
                } else {
                    shiftEndTimestamp
                }

                scheduledTime - now
            } catch (e: Exception) {
                Log.e(TAG, "Error calculating delay: ${e.message}")
                // A string that cannot be parsed still schedules the job, one minute from now.
                60000 // Fallback to 1 minute
            }
        }

        /**
         * Uses the same per-employee unique name as scheduling, so only that employee's job is
         * cancelled.
         */
        fun cancelShiftEndCheckout(context: Context, employeeId: Int) {
            WorkManager.getInstance(context).cancelUniqueWork("${WORK_NAME}_$employeeId")
            Log.d(TAG, "✅ Cancelled shift end checkout for employee $employeeId")
        }

        /**
         * Blocks the calling thread on the WorkManager future, so it should not be called from the
         * main thread.
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun isShiftEndScheduled(context: Context, employeeId: Int): Boolean {
            val workInfos = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("${WORK_NAME}_$employeeId")
                .get()

            // Succeeded, failed or cancelled entries under the name do not count as scheduled.
            return workInfos.any {
                it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING
            }
        }
    }

    override suspend fun doWork(): Result {
        // An ID of 0 is treated as missing, and failure (not retry) stops the job with no further
        // attempts.
        val employeeId = inputData.getInt("employee_id", 0)
        val shiftEndTime = inputData.getString("shift_end_time") ?: ""
        val employeeName = inputData.getString("employee_name") ?: "Employee"

        if (employeeId == 0) {
            Log.e(TAG, "❌ Employee ID missing")
            return Result.failure()
        }

        Log.d(TAG, "⏰ Shift end worker triggered for employee: $employeeId at $shiftEndTime")

        try {
            // The result comes from the branch below: success, or a retry under the backoff set at
            // scheduling when the check-out failed.
            return withContext(Dispatchers.IO) {
                // A fresh repository and view model are built per run because the worker has no UI
                // scope; setContext is called before the check-out so it has a context.
                val context = applicationContext
                val authRepo = AuthRepository(context)
                val factory = DashboardViewModel.provideFactory(authRepo)
                val viewModel = factory.create(DashboardViewModel::class.java)
                viewModel.setContext(context)

                // Perform auto check-out with shift end reason
                Log.d(TAG, "⏰ Calling autoCheckOutWithShiftEnd for employee: $employeeId")
                val success = viewModel.autoCheckOutWithShiftEnd(context, employeeId, true)

                // The Result produced in this block is returned through both withContext calls as
                // doWork's result.
                withContext(Dispatchers.Main) {
                    if (success) {
                        Log.d(TAG, "✅ Shift end auto-checkout completed successfully")
                        showNotification(
                            context,
                            "✅ Shift Ended",
                            "$employeeName, you have been automatically checked out as your shift ended at ${formatTimeDisplay(shiftEndTime)}."
                        )

                        // Also cancel any pending shift end checkouts
                        cancelShiftEndCheckout(context, employeeId)

                        // Stop shift end service if running
                        val stopIntent = Intent(context, ShiftEndForegroundService::class.java).apply {
                            // The action is set on the intent, but stopService stops the service
                            // by component regardless of it.
                            action = "ACTION_STOP_SHIFT_END_SERVICE"
                        }
                        context.stopService(stopIntent)
                        Result.success()
                    } else {
                        Log.e(TAG, "❌ Shift end auto-checkout failed")
                        showNotification(
                            context,
                            "⚠️ Auto-checkout Failed",
                            "Please check out manually as your shift has ended."
                        )
                        Result.retry()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error during shift end auto-checkout: ${e.message}")

            showNotification(
                applicationContext,
                "⚠️ Auto-checkout Error",
                "Error: ${e.message}. Please check out manually."
            )

            return Result.failure()
        }
    }

    /**
     * Converts "18:30:00" to a 12-hour form such as "6:30 PM" using the default locale; anything
     * unparseable is shown as given.
     */
    private fun formatTimeDisplay(timeStr: String): String {
        return try {
            val inputFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val date = inputFormat.parse(timeStr)
            val outputFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            date?.let { outputFormat.format(it) } ?: timeStr
        } catch (e: Exception) {
            timeStr
        }
    }

    /**
     * Failures are only logged, so a notification problem never changes the worker's Result.
     */
    private fun showNotification(context: Context, title: String, message: String) {
        try {
            // On Android 13 and later, without notification permission the message is skipped
            // silently apart from a log line.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.POST_NOTIFICATIONS
                    ) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "⚠️ POST_NOTIFICATIONS permission not granted")
                    return
                }
            }

            val notificationManager = NotificationManagerCompat.from(context)

            // Channels exist only from Android 8; creating one with an existing ID is harmless, so
            // it is done on every call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Shift End Notifications",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifications for shift end auto-checkout"
                    enableVibration(true)
                    setShowBadge(true)
                }
                notificationManager.createNotificationChannel(channel)
            }

            val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.trafic_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(0, 500, 300, 500))
                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
                .build()

            notificationManager.notify(NOTIFICATION_ID, notification)
            Log.d(TAG, "✅ Shift end notification shown")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to show notification: ${e.message}")
        }
    }
}
