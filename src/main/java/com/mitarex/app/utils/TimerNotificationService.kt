/*
 * Runs a foreground countdown that shows the time left before auto check-out as a notification,
 * and replaces it with a dismissible timeout notice when the count reaches zero. The companion
 * helpers build intents carrying an action and extras, and onStartCommand dispatches on that
 * action. START saves the employee and type, then startTimer launches a coroutine that recomputes
 * the remaining seconds each second from the elapsed wall time and reposts the notification. The
 * fields remainingSeconds and isRunning are shared by that coroutine, the update path and
 * stopTimer. onCreate creates the notification channel that every later notification uses.
 */
package com.mitarex.app.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.mitarex.app.MainActivity
import com.mitarex.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

class TimerNotificationService : Service() {

    companion object {
        const val NOTIFICATION_ID = 2006
        const val SERVICE_ID = 2005
        const val ACTION_START = "START"
        const val ACTION_STOP = "STOP"
        const val ACTION_UPDATE = "UPDATE"
        const val EXTRA_REMAINING = "EXTRA_REMAINING"
        const val EXTRA_EMPLOYEE_ID = "EXTRA_EMPLOYEE_ID"
        const val EXTRA_TIMER_TYPE = "EXTRA_TIMER_TYPE"

        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
         * service object exists.
         */
        private var instance: TimerNotificationService? = null

        fun getInstance(): TimerNotificationService? = instance

        fun startNotificationService(context: Context, remainingSeconds: Int, employeeId: Int, timerType: String) {
            val intent = Intent(context, TimerNotificationService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_REMAINING, remainingSeconds)
                putExtra(EXTRA_EMPLOYEE_ID, employeeId)
                putExtra(EXTRA_TIMER_TYPE, timerType)
            }

            // From API 26, a service started this way must call startForeground soon after
            // starting; the START branch reaches it through startTimer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stopNotificationService(context: Context) {
            val intent = Intent(context, TimerNotificationService::class.java).apply {
                action = ACTION_STOP
            }
            // stopService does not pass this intent to onStartCommand, so the loop is cancelled by
            // onDestroy's stopTimer rather than by the STOP branch.
            context.stopService(intent)
        }

        fun updateNotification(context: Context, remainingSeconds: Int) {
            val intent = Intent(context, TimerNotificationService::class.java).apply {
                action = ACTION_UPDATE
                putExtra(EXTRA_REMAINING, remainingSeconds)
            }
            // Only reposts the notification with this count; a running loop keeps its own count
            // and overwrites it on its next tick.
            context.startService(intent)
        }
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var timerJob: Job? = null
    /**
     * 900 seconds displays as 15:00; every START overwrites it.
     */
    private var remainingSeconds = 900
    private var isRunning = false
    private var employeeId: Int = -1
    private var timerType: String = ""

    override fun onCreate() {
        super.onCreate()
        instance = this
        createNotificationChannel()
    }

    /**
     * A null intent, as the system passes when recreating a sticky service, matches no branch and
     * starts no countdown.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val initialSeconds = intent.getIntExtra(EXTRA_REMAINING, 900)
                employeeId = intent.getIntExtra(EXTRA_EMPLOYEE_ID, -1)
                // A missing type falls back to "location", and a missing employee ID falls back to
                // -1.
                timerType = intent.getStringExtra(EXTRA_TIMER_TYPE) ?: "location"
                startTimer(initialSeconds)
            }

            ACTION_STOP -> {
                stopTimer()
                stopForeground(true)
                stopSelf()
            }

            ACTION_UPDATE -> {
                val newRemaining = intent.getIntExtra(EXTRA_REMAINING, 900)
                updateNotification(newRemaining, false)
            }
        }
        return START_STICKY
    }

    private fun startTimer(initialSeconds: Int) {
        // Cancelling any earlier job first keeps a single loop writing remainingSeconds.
        if (isRunning) {
            stopTimer()
        }

        remainingSeconds = initialSeconds
        isRunning = true
        updateNotification(remainingSeconds)

        // The foreground notification uses SERVICE_ID, and the ticking updates replace it there;
        // only the final timeout notice goes under NOTIFICATION_ID, so it outlives the service.
        startForeground(SERVICE_ID, createNotification(remainingSeconds))

        timerJob = scope.launch {
            val startTime = System.currentTimeMillis()
            while (isRunning && remainingSeconds > 0) {
                // Derive remaining time from the wall clock so delays don't accumulate drift
                val elapsed = (System.currentTimeMillis() - startTime) / 1000
                // Example: initialSeconds 900 and 2.4 s elapsed gives elapsed 2 (integer division)
                // and remaining 898; coerceAtLeast holds the value at 0 once time runs past the
                // end.
                remainingSeconds = (initialSeconds - elapsed).coerceAtLeast(0).toInt()
                updateNotification(remainingSeconds, false)
                if (remainingSeconds > 0) {
                    delay(1000)
                } else {
                    // The timeout notice goes out under NOTIFICATION_ID first;
                    // stopForeground(true) then removes only the SERVICE_ID countdown, so the
                    // notice stays.
                    isRunning = false
                    updateNotification(0, true)
                    stopForeground(true)
                    stopSelf()
                    break
                }
            }
        }
    }

    /**
     * Cancellation is cooperative: the loop ends at its next delay or when it next reads isRunning
     * as false.
     */
    private fun stopTimer() {
        isRunning = false
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * isTimeout picks both the content and the ID. SERVICE_ID replaces the ongoing countdown in
     * place, while NOTIFICATION_ID posts a separate notice.
     */
    private fun updateNotification(remainingSeconds: Int, isTimeout: Boolean = false) {
        val minutes = remainingSeconds / 60
        val seconds = remainingSeconds % 60
        val timeString = String.format("%02d:%02d", minutes, seconds)

        val notification = if (isTimeout) {
            createNotification(0, true)
        } else {
            createNotification(remainingSeconds)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(if (isTimeout) NOTIFICATION_ID else SERVICE_ID, notification)
    }

    private fun createNotification(remainingSeconds: Int, isTimeout: Boolean = false): Notification {
        // Example: 125 gives "02:05"; minutes are not capped, so 6000 gives "100:00".
        val minutes = remainingSeconds / 60
        val seconds = remainingSeconds % 60
        val timeString = String.format("%02d:%02d", minutes, seconds)

        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every rebuild;
        // FLAG_IMMUTABLE is required when targeting API 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On API 26 and above, this ID must match the channel created in
        // createNotificationChannel, or the notification is not shown.
        return NotificationCompat.Builder(this, "timer_notification_channel_v2")
            .setContentTitle(if (isTimeout) "⚠️ Auto Check-out" else "⏰ Duty Monitoring")
            .setContentText(if (isTimeout) "You have been automatically checked out due to location/geofence timeout." else "Auto check-out in: $timeString")
            .setSmallIcon(R.drawable.trafic_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(!isTimeout)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(getColor(R.color.police_blue))
            .setColorized(true)
            .build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "timer_notification_channel_v2",
                "Duty Timer",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Shows remaining time for auto check-out"
                enableVibration(false)
                // Sound and vibration are off, so the updates each second on a high-importance
                // channel stay silent.
                setSound(null, null)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        // Cancels the loop so that it stops posting notifications after the service is gone.
        stopTimer()
    }
}
