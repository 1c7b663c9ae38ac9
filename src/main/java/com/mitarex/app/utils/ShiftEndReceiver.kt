/*
 * Performs an automatic check-out when a broadcast with action ACTION_SHIFT_END_AUTO_CHECKOUT
 * arrives, reading the employee id, name and shift end time from the intent extras; any other
 * action is ignored. onReceive holds a partial wake lock and runs the check-out through
 * DashboardViewModel on a background coroutine. It then switches to the main thread to post a
 * result notification through showNotification. On success it also cancels the pending
 * ShiftEndWorker job for that employee and stops ShiftEndForegroundService.
 */
package com.mitarex.app.utils

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.mitarex.app.R
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.viewmodels.DashboardViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShiftEndReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ShiftEndReceiver"
        /**
         * This id is fixed, so each notification from this receiver replaces the previous one
         * instead of stacking beside it.
         */
        private const val NOTIFICATION_ID = 2002
        private const val NOTIFICATION_CHANNEL_ID = "shift_end_channel"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "ACTION_SHIFT_END_AUTO_CHECKOUT" -> {
                // A missing extra yields 0, which the guard below treats as no employee and aborts
                // before any wake lock is taken.
                val employeeId = intent.getIntExtra("employee_id", 0)
                val shiftEndTime = intent.getStringExtra("shift_end_time") ?: ""
                val employeeName = intent.getStringExtra("employee_name") ?: "Employee"
                // Defaults to true when the sender omits the flag; the value is passed unchanged
                // to autoCheckOutWithShiftEnd.
                val isAutoCheckout = intent.getBooleanExtra("is_auto_checkout", true)

                if (employeeId == 0) {
                    Log.e(TAG, "❌ Employee ID is missing")
                    return
                }

                Log.d(TAG, "⏰ Shift end auto-checkout triggered for employee: $employeeId at $shiftEndTime")

                // Acquire wake lock
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ShiftEndReceiver:WakeLock"
                )
                // onReceive returns as soon as the coroutine is launched, so this lock keeps the
                // CPU awake while the check-out runs; the 10 000 ms timeout releases it on its own
                // if the work takes longer.
                wakeLock.acquire(10000)

                // The coroutine runs in GlobalScope, outside the receiver's lifetime, which ends
                // when onReceive returns; the coroutine's finally block releases the wake lock.
                try {
                    // Perform auto-checkout
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            // Each broadcast builds its own repository and view model through the
                            // factory, and the view model is given the context before the
                            // check-out call.
                            val authRepo = AuthRepository(context)
                            val viewModel = DashboardViewModel.provideFactory(authRepo)
                                .create(DashboardViewModel::class.java)
                            viewModel.setContext(context)

                            Log.d(TAG, "⏰ Calling autoCheckOutWithShiftEnd for employee: $employeeId")

                            val success = viewModel.autoCheckOutWithShiftEnd(context, employeeId, isAutoCheckout)

                            // Notifications and the service stop run on the main thread, while the
                            // check-out itself stayed on the IO dispatcher.
                            withContext(Dispatchers.Main) {
                                if (success) {
                                    Log.d(TAG, "✅ Shift end auto-checkout completed successfully")
                                    // Cancelling the worker and stopping the foreground service
                                    // happen only in this success branch.
                                    showNotification(
                                        context,
                                        "✅ Shift Ended",
                                        "$employeeName, you have been automatically checked out as your shift ended at ${formatTimeDisplay(shiftEndTime)}."
                                    )

                                    // Cancel the scheduled worker
                                    ShiftEndWorker.cancelShiftEndCheckout(context, employeeId)

                                    // Stop the foreground service
                                    val serviceIntent = Intent(context, ShiftEndForegroundService::class.java)
                                    serviceIntent.action = "ACTION_STOP_SHIFT_END_SERVICE"
                                    context.stopService(serviceIntent)

                                } else {
                                    Log.e(TAG, "❌ Shift end auto-checkout failed")
                                    // On failure the worker and service are left in place, and the
                                    // user is only asked to check out manually.
                                    showNotification(
                                        context,
                                        "⚠️ Auto-checkout Failed",
                                        "Please check out manually as your shift has ended."
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception from building the view model or from the check-out
                            // lands here, and its message is shown to the user in the
                            // notification.
                            Log.e(TAG, "❌ Error during shift end auto-checkout: ${e.message}")
                            withContext(Dispatchers.Main) {
                                showNotification(
                                    context,
                                    "⚠️ Error",
                                    "Auto-checkout encountered an error: ${e.message}"
                                )
                            }
                        } finally {
                            // The wake lock may already have timed out
                            if (wakeLock.isHeld) {
                                wakeLock.release()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only reached if launching the coroutine itself throws; errors inside the
                    // coroutine are handled by its own catch.
                    Log.e(TAG, "❌ Error in ShiftEndReceiver: ${e.message}")
                    wakeLock.release()
                }
            }
        }
    }

    /**
     * Converts a 24-hour "HH:mm:ss" string to a 12-hour display, e.g. "17:30:00" becomes "5:30 PM"
     * in an English locale; unparseable input or a null parse result returns the original string.
     */
    private fun formatTimeDisplay(timeStr: String): String {
        return try {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val date = sdf.parse(timeStr)
            if (date != null) {
                SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)
            } else {
                timeStr
            }
        } catch (e: Exception) {
            timeStr
        }
    }

    private fun showNotification(context: Context, title: String, message: String) {
        try {
            // On Android 13 and later, posting needs the runtime permission; without it the method
            // logs and returns with no notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.w(TAG, "⚠️ POST_NOTIFICATIONS permission not granted, skipping notification")
                    return
                }
            }

            val notificationManager = NotificationManagerCompat.from(context)

            // Create notification channel for Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registering the channel on every call is harmless, because re-creating an
                // existing channel id does not override the importance the user may have changed.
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

            // The vibration pattern is 0 ms wait, 500 ms on, 300 ms off, 500 ms on. On Android
            // 8.0+ the channel settings govern, and the builder's priority, sound and vibration
            // apply on older versions.
            val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.trafic_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(0L, 500L, 300L, 500L))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .build()

            notificationManager.notify(NOTIFICATION_ID, notification)
            Log.d(TAG, "✅ Shift end notification shown")
        } catch (e: Exception) {
            // Failures are only logged, so a notification problem does not propagate into the
            // check-out flow.
            Log.e(TAG, "❌ Failed to show notification: ${e.message}")
        }
    }
}
