/*
 * Restores duty monitoring after the device boots. It restores the scheduled shift end, restarts a
 * countdown still stored in TimerManager through BackgroundTimerService.startTimerService, and
 * restarts the shift-end foreground service when preferences mark it as active. Each part checks
 * its own stored state, so any one of them can be restored without the others.
 */
package com.mitarex.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("BootReceiver", "📱 Device boot completed, restoring shift monitoring")

            // Restore scheduled shift end
            ShiftEndScheduler.restoreScheduledShift(context)

            // Restore timer service
            val timerManager = TimerManager.getInstance(context)
            // The callback given here only logs. startTimerService reads the remaining time and
            // the deadline again from TimerManager itself, and calls the callback at once if the
            // deadline has passed.
            if (timerManager.isTimerRunning()) {
                val remainingSeconds = timerManager.getRemainingSeconds()
                if (remainingSeconds > 0) {
                    Log.d("BootReceiver", "🔄 Restoring timer with ${remainingSeconds}s remaining")
                    BackgroundTimerService.startTimerService(context) {
                        Log.d("BootReceiver", "Timer expired after boot")
                    }
                }
            }

            // Check if foreground service should be running
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val serviceRunning = prefs.getBoolean("shift_service_active", false)

            if (serviceRunning) {
                // Here 0 marks a missing employee, unlike the -1 that startTimerService checks
                // for. A missing or empty end time also skips the restart.
                val employeeId = prefs.getInt("current_employee_id", 0)
                val shiftEndTime = prefs.getString("current_shift_end_time", "")
                val employeeName = prefs.getString("current_employee_name", "")

                if (employeeId != 0 && !shiftEndTime.isNullOrEmpty()) {
                    Log.d("BootReceiver", "🔄 Restarting foreground service")
                    val serviceIntent = Intent(context, ShiftEndForegroundService::class.java).apply {
                        action = "ACTION_START_SHIFT_END_SERVICE"
                        putExtra("employee_id", employeeId)
                        putExtra("shift_end_time", shiftEndTime)
                        // The start time may be null, and a missing name falls back to "Employee".
                        putExtra("shift_start_time", prefs.getString("current_shift_start_time", null))
                        putExtra("employee_name", employeeName ?: "Employee")
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else {
                        context.startService(serviceIntent)
                    }
                }
            }
        }
    }
}
