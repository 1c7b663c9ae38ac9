/*
 * Schedules, cancels and restores an exact alarm that starts ShiftEndService at the next
 * occurrence of an employee's shift end time. The scheduled employee id, name and end time, plus a
 * shift_scheduled flag, are mirrored in the "app_prefs" SharedPreferences, the state all four
 * methods share. cancelShiftEndScheduled reads the stored id to rebuild the matching
 * PendingIntent, and restoreScheduledShift re-arms the alarm from the stored values.
 * isShiftEndScheduled answers from these values alone, without querying AlarmManager.
 */
package com.mitarex.app.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.mitarex.app.services.ShiftEndService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object ShiftEndScheduler {

    /**
     * Expects shiftEndTime as "HH:mm:ss"; failures are logged and swallowed, so callers get no
     * error signal.
     */
    fun scheduleShiftEndCheckout(
        context: Context,
        shiftEndTime: String,
        employeeId: Int,
        employeeName: String
    ) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Parse shift end time
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val endTime = sdf.parse(shiftEndTime)
            if (endTime == null) {
                Log.e("ShiftEndScheduler", "Failed to parse shift end time: $shiftEndTime")
                return
            }

            // Calendar for today's shift end
            val calendar = Calendar.getInstance()
            // Only hour and minute are taken from the parsed time and seconds are zeroed, so
            // "17:30:45" fires at 17:30:00.
            calendar.set(Calendar.HOUR_OF_DAY, endTime.hours)
            calendar.set(Calendar.MINUTE, endTime.minutes)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // If shift end time has passed today, schedule for tomorrow
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }

            val intent = Intent(context, ShiftEndService::class.java).apply {
                putExtra("employee_id", employeeId)
                putExtra("employee_name", employeeName)
                putExtra("shift_end_time", shiftEndTime)
            }

            // Using the employee id as request code gives each employee a distinct PendingIntent,
            // and FLAG_UPDATE_CURRENT replaces the extras of an existing one with these values.
            val pendingIntent = PendingIntent.getService(
                context,
                employeeId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Cancel any existing alarm
            alarmManager.cancel(pendingIntent)

            // Schedule exact alarm
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                pendingIntent
            )

            // Store scheduled shift in SharedPreferences
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // Written only after the alarm is set, so an exception earlier in the method leaves
            // the previously stored values in place.
            prefs.edit().apply {
                putInt("current_employee_id", employeeId)
                putString("current_shift_end_time", shiftEndTime)
                putString("current_employee_name", employeeName)
                putBoolean("shift_scheduled", true)
                apply()
            }

            Log.d("ShiftEndScheduler", "⏰ Shift end scheduled for ${calendar.time}")

        } catch (e: Exception) {
            Log.e("ShiftEndScheduler", "Error scheduling shift end: ${e.message}")
        }
    }

    fun cancelShiftEndScheduled(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // The alarm was scheduled with the employee id as request code
            val scheduledEmployeeId = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getInt("current_employee_id", 0)
            // This intent carries no extras; PendingIntent matching ignores extras, so only the
            // component and request code must agree with those used when scheduling.
            val intent = Intent(context, ShiftEndService::class.java)
            val pendingIntent = PendingIntent.getService(
                context,
                scheduledEmployeeId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            alarmManager.cancel(pendingIntent)

            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // The employee fields are removed and the flag is set to false rather than removed, so
            // isShiftEndScheduled returns false for every id afterwards.
            prefs.edit().apply {
                remove("current_employee_id")
                remove("current_shift_end_time")
                remove("current_employee_name")
                putBoolean("shift_scheduled", false)
                apply()
            }

            Log.d("ShiftEndScheduler", "⏰ Shift end scheduler cancelled")

        } catch (e: Exception) {
            Log.e("ShiftEndScheduler", "Error cancelling shift end: ${e.message}")
        }
    }

    /**
     * Re-arms the alarm from the stored values by recomputing the next occurrence, so a stored
     * time that has already passed today is scheduled for tomorrow.
     */
    fun restoreScheduledShift(context: Context) {
        try {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val employeeId = prefs.getInt("current_employee_id", 0)
            val shiftEndTime = prefs.getString("current_shift_end_time", "") ?: ""
            val employeeName = prefs.getString("current_employee_name", "") ?: "Employee"
            val isScheduled = prefs.getBoolean("shift_scheduled", false)

            // All three conditions must hold; after a cancel the flag is false and the id is gone,
            // so nothing is scheduled.
            if (isScheduled && employeeId != 0 && shiftEndTime.isNotEmpty()) {
                Log.d("ShiftEndScheduler", "🔄 Restoring scheduled shift for employee: $employeeId")
                scheduleShiftEndCheckout(context, shiftEndTime, employeeId, employeeName)
            } else {
                Log.d("ShiftEndScheduler", "No scheduled shift to restore")
            }
        } catch (e: Exception) {
            Log.e("ShiftEndScheduler", "Error restoring scheduled shift: ${e.message}")
        }
    }

    /**
     * Reads only the stored flag and id, returns false on any exception, and does not check
     * whether the alarm still exists in AlarmManager.
     */
    fun isShiftEndScheduled(context: Context, employeeId: Int): Boolean {
        return try {
            val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val savedEmployeeId = prefs.getInt("current_employee_id", 0)
            val isScheduled = prefs.getBoolean("shift_scheduled", false)
            isScheduled && savedEmployeeId == employeeId
        } catch (e: Exception) {
            false
        }
    }
}
