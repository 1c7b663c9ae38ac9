package com.mitarex.app.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mitarex.app.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ShiftEndForegroundService : Service() {

    companion object {
        private const val TAG = "ShiftEndForegroundService"
        private const val CHANNEL_ID = "shift_end_service_channel"
        private const val NOTIFICATION_ID = 2004
        const val ACTION_START = "ACTION_START_SHIFT_END_SERVICE"
        const val ACTION_STOP = "ACTION_STOP_SHIFT_END_SERVICE"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A missing extra yields employee id 0.
                val employeeId = intent.getIntExtra("employee_id", 0)
                val shiftEndTime = intent.getStringExtra("shift_end_time") ?: ""
                val employeeName = intent.getStringExtra("employee_name") ?: "Employee"
                // Absent when the caller does not know it; only a shift past midnight needs it.
                val shiftStartTime = intent.getStringExtra("shift_start_time")

                Log.d(TAG, "🔄 Starting foreground service for shift end monitoring")

                // Create notification channel
                createNotificationChannel()

                // Start foreground with notification
                val notification = createNotification(employeeId, shiftEndTime, employeeName)
                // The channel must exist before this on API 26+, so it is created first.
                startForeground(NOTIFICATION_ID, notification)

                // Save shift end data for monitoring
                saveShiftData(employeeId, shiftEndTime, employeeName, shiftStartTime)

                // Check if shift has already ended
                checkAndTriggerShiftEnd(employeeId, shiftEndTime, employeeName, shiftStartTime)

                // If the system kills and recreates the service, this intent is delivered again,
                // so the monitor and its notice come back for the same shift.
                return START_REDELIVER_INTENT
            }

            ACTION_STOP -> {
                Log.d(TAG, "🛑 Stopping foreground service")
                clearShiftData()
                // Passing true also removes the ongoing notification.
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    private fun saveShiftData(employeeId: Int, shiftEndTime: String, employeeName: String, shiftStartTime: String?) {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putInt("current_employee_id", employeeId)
            putString("current_shift_end_time", shiftEndTime)
            putString("current_shift_start_time", shiftStartTime)
            putString("current_employee_name", employeeName)
            // These values stay in app_prefs until the service stops and clears them.
            putBoolean("shift_service_active", true)
            apply()
        }
    }

    private fun clearShiftData() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            remove("current_employee_id")
            remove("current_shift_end_time")
            remove("current_shift_start_time")
            remove("current_employee_name")
            // The flag is written as false rather than removed.
            putBoolean("shift_service_active", false)
            apply()
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Shift End Monitor",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Monitors shift end time for auto-checkout"
                setShowBadge(false)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(employeeId: Int, shiftEndTime: String, employeeName: String): Notification {
        // On a parse failure the raw string is shown. For example, "17:30:00" displays as "5:30
        // PM" in an English locale.
        val timeDisplay = try {
            val inputFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val date = inputFormat.parse(shiftEndTime)
            val displayFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            date?.let { displayFormat.format(it) } ?: shiftEndTime
        } catch (e: Exception) {
            shiftEndTime
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🔔 Shift Monitoring Active")
            .setContentText("$employeeName - Auto-checkout at $timeDisplay")
            .setSmallIcon(R.drawable.trafic_logo)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun checkAndTriggerShiftEnd(employeeId: Int, shiftEndTime: String, employeeName: String, shiftStartTime: String?) {
        try {
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val endTime = sdf.parse(shiftEndTime)
            val now = Calendar.getInstance()
            val endCal = Calendar.getInstance()
            // The parsed Date lies on the epoch day, so only its hour and minute are copied onto
            // today's calendar. Seconds are dropped: "17:30:45" becomes today at 17:30:00.
            endCal.set(Calendar.HOUR_OF_DAY, endTime?.hours ?: 0)
            endCal.set(Calendar.MINUTE, endTime?.minutes ?: 0)
            endCal.set(Calendar.SECOND, 0)
            endCal.set(Calendar.MILLISECOND, 0)
            // A shift that runs past midnight (it ends before it starts) ends on the day after its
            // start, so an end already passed today is tomorrow's.
            if (shiftStartTime != null && shiftStartTime > shiftEndTime && endCal.timeInMillis <= System.currentTimeMillis()) {
                endCal.add(Calendar.DAY_OF_YEAR, 1)
            }

            // If end time has already passed today, trigger immediately
            if (endCal.timeInMillis <= System.currentTimeMillis()) {
                Log.d(TAG, "⏰ Shift end time passed, triggering auto-checkout")
                // This is an explicit intent to ShiftEndReceiver, so only that receiver gets the
                // broadcast.
                val intent = Intent(this, ShiftEndReceiver::class.java).apply {
                    action = "ACTION_SHIFT_END_AUTO_CHECKOUT"
                    putExtra("employee_id", employeeId)
                    putExtra("shift_end_time", shiftEndTime)
                    putExtra("employee_name", employeeName)
                    putExtra("is_auto_checkout", true)
                }
                sendBroadcast(intent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking shift end: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopService ends the service here without ACTION_STOP, so the saved shift is cleared
        // here too; a restart after boot must not bring back a shift that was stopped.
        clearShiftData()
        Log.d(TAG, "🛑 Service destroyed")
    }
}
