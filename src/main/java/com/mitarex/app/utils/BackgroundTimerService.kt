/*
 * Runs a foreground countdown that, when it reaches zero, clears the stored timer and hands
 * control back to the app through a callback run on the main thread. Callers go through the
 * companion: startTimer records the timer in TimerManager, schedules DutyTimerWorker and sends an
 * ACTION_START_TIMER intent carrying the end time, and onStartCommand turns that into a coroutine
 * that ticks once a second. The companion and the live service share serviceInstance, which is set
 * in onCreate and cleared in onDestroy, and a pending callback that covers the gap before onCreate
 * runs. A partial wake lock is held while counting, and triggerTimeout and stopTimerInternal
 * release it before stopping the service.
 */
package com.mitarex.app.utils

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.mitarex.app.MainActivity
import com.mitarex.app.R
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BackgroundTimerService : Service() {

    companion object {

        /**
         * SERVICE_ID is both the foreground id and the id of the ticking notice, so
         * updateNotification replaces the foreground notice in place; NOTIFICATION_ID keeps the
         * timeout notice apart, so stopForeground(true) does not remove it.
         */
        const val SERVICE_ID = 2003
        const val NOTIFICATION_ID = 2004
        const val ACTION_START_TIMER = "START_TIMER"
        const val ACTION_STOP_TIMER = "STOP_TIMER"
        const val ACTION_UPDATE_REMAINING = "UPDATE_REMAINING"
        const val EXTRA_REMAINING_SECONDS = "EXTRA_REMAINING_SECONDS"
        const val EXTRA_EMPLOYEE_ID = "EXTRA_EMPLOYEE_ID"
        const val EXTRA_TIMER_TYPE = "EXTRA_TIMER_TYPE"
        const val EXTRA_TIMER_END_TIME = "EXTRA_TIMER_END_TIME"

        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null before the service
         * is created, even when a start intent is already on its way.
         */
        @Volatile
        private var serviceInstance: BackgroundTimerService? = null
        /**
         * Guards startTimer against a second start while one is under way; it is cleared in
         * startTimer's finally block and by stopTimerService.
         */
        @Volatile
        private var isStarting = false
        /**
         * The callback for a service that startTimer has asked for but that does not exist yet;
         * onCreate takes it over, and stopTimerService drops it.
         */
        @Volatile
        private var pendingTimeoutCallback: (() -> Unit)? = null

        /**
         * Returns early if a start is under way, or if a live service has already begun counting,
         * and in that second case it only swaps the callback. Otherwise the deadline is fixed in
         * TimerManager first, and the intent carries it as an absolute end time, so the service
         * counts from that end time rather than from remainingSeconds. For example, if the end
         * time is 600 s after the call and the service starts 3 s later, it counts down from 597.
         */
        @Synchronized
        fun startTimer(
            context: Context,
            remainingSeconds: Int,
            employeeId: Int,
            timerType: String,
            onTimeout: () -> Unit
        ) {
            Log.d("BackgroundTimer", "🔵 startTimer called: remaining=$remainingSeconds, employeeId=$employeeId")

            if (isStarting) {
                Log.d("BackgroundTimer", "⚠️ Service already starting, skipping")
                return
            }

            val existing = getInstance()
            // timerStarted is true only after a start intent has been accepted. An instance that
            // exists but has not started yet, or has already timed out, therefore falls through
            // and is started again.
            if (existing != null && existing.timerStarted) { // Check timerStarted, not just running
                Log.d("BackgroundTimer", "✅ Service already running, updating callback only")
                existing.setOnTimeoutCallback(onTimeout)
                return
            }

            isStarting = true
            try {
                val timerManager = TimerManager.getInstance(context)
                timerManager.startTimer(employeeId, "", timerType, remainingSeconds)
                val endTime = timerManager.getTimerEndTime()

                DutyTimerWorker.startTimer(context, remainingSeconds, employeeId, timerType)

                val intent = Intent(context, BackgroundTimerService::class.java).apply {
                    action = ACTION_START_TIMER
                    putExtra(EXTRA_REMAINING_SECONDS, remainingSeconds)
                    putExtra(EXTRA_EMPLOYEE_ID, employeeId)
                    putExtra(EXTRA_TIMER_TYPE, timerType)
                    putExtra(EXTRA_TIMER_END_TIME, endTime)
                }

                // From Android O, a service started this way must call startForeground soon after
                // it starts; onStartCommand does so on both the expired path and the counting
                // path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }

                // The service is created later on the main thread, so waiting here would only
                // block it: a service not created yet takes the callback over in onCreate.
                val service = getInstance()
                if (service != null) service.setOnTimeoutCallback(onTimeout) else pendingTimeoutCallback = onTimeout
                Log.d("BackgroundTimer", "✅ Timer service started")

            } finally {
                isStarting = false
            }
        }

        /**
         * Rebuilds the countdown from what TimerManager has stored. If the service is listed as
         * running, only the callback is replaced. A deadline still ahead with a known employee
         * goes through startTimer. A deadline already passed, or no remaining seconds, calls
         * onTimeout at once on the calling thread.
         */
        @Synchronized
        fun startTimerService(context: Context, onTimeout: () -> Unit) {
            Log.d("BackgroundTimer", "🔵 startTimerService called")

            if (isServiceRunning(context)) {
                Log.d("BackgroundTimer", "✅ Service already running, updating callback")
                val existing = getInstance()
                existing?.setOnTimeoutCallback(onTimeout)
                return
            }

            val timerManager = TimerManager.getInstance(context)
            val employeeId = timerManager.getEmployeeId()
            val timerType = timerManager.getTimerType() ?: "location"
            val remainingSeconds = timerManager.getRemainingSecondsAsInt()
            val endTime = timerManager.getTimerEndTime()

            Log.d("BackgroundTimer", "🔵 startTimerService: employeeId=$employeeId, remaining=$remainingSeconds, endTime=$endTime")

            // All three checks must hold: for example, 120 s left with the deadline ahead but
            // employeeId -1 falls through to the next branch.
            if (employeeId != -1 && remainingSeconds > 0 && endTime > System.currentTimeMillis()) {
                startTimer(context, remainingSeconds, employeeId, timerType, onTimeout)
            } else if (remainingSeconds > 0 && endTime > System.currentTimeMillis()) {
                Log.d("BackgroundTimer", "⚠️ No valid timer to start")
            } else {
                // Any other case counts as expired, including a remainingSeconds of 0 or less
                // while endTime is still ahead.
                Log.d("BackgroundTimer", "⏰ Timer expired, triggering auto-checkout")
                onTimeout()
            }
        }

        /**
         * The pending callback is dropped before the stop intent goes out, so a service created
         * after this call starts with no callback at all.
         */
        fun stopTimerService(context: Context) {
            Log.d("BackgroundTimer", "🛑 stopTimerService called")
            isStarting = false
            pendingTimeoutCallback = null
            val intent = Intent(context, BackgroundTimerService::class.java).apply {
                action = ACTION_STOP_TIMER
            }
            context.stopService(intent)

            TimerManager.getInstance(context).stopTimer()
            DutyTimerWorker.stopAllTimers(context)
        }

        fun getInstance(): BackgroundTimerService? = serviceInstance

        /**
         * Matches running services by class name, and any exception counts as not running. Unlike
         * getInstance, this can be true while serviceInstance is still null or the countdown has
         * not started.
         */
        fun isServiceRunning(context: Context): Boolean {
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val runningServices = activityManager.getRunningServices(Integer.MAX_VALUE)

                return runningServices.any { service ->
                    service.service.className == BackgroundTimerService::class.java.name
                }
            } catch (e: Exception) {
                Log.e("BackgroundTimer", "Error checking service running: ${e.message}")
                return false
            }
        }

        /**
         * The intent is sent with startService even on O and later. onStartCommand applies the
         * value only when it is positive, and it replaces the count that the ticking loop
         * decrements.
         */
        fun updateRemainingTime(context: Context, remainingSeconds: Int) {
            val intent = Intent(context, BackgroundTimerService::class.java).apply {
                action = ACTION_UPDATE_REMAINING
                putExtra(EXTRA_REMAINING_SECONDS, remainingSeconds)
            }
            context.startService(intent)
        }
    }

    /**
     * Ticks run on the IO dispatcher, which is why triggerTimeout posts the callback to the main
     * looper.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var timerJob: Job? = null
    /**
     * Run on the main thread when the count reaches zero, or when a start intent arrives already
     * past its deadline.
     */
    private var onTimeoutCallback: (() -> Unit)? = null
    /**
     * Decremented by the ticking coroutine; ACTION_UPDATE_REMAINING can overwrite it mid-count and
     * so change how many ticks remain, while timerEndTime stays the same.
     */
    private var remainingSeconds = 0
    /**
     * Controls the ticking loop. timerStarted, by contrast, marks that a start intent was
     * accepted, and it is what startTimer and duplicate start intents check.
     */
    private var isTimerRunning = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var employeeId: Int = -1
    private var timerType: String = ""
    /**
     * Absolute deadline in epoch milliseconds. A 0 read from the intent means none was sent, and
     * one is then derived from the remaining seconds.
     */
    private var timerEndTime: Long = 0
    private var timerStarted = false

    /**
     * Publishes the instance and adopts any callback that startTimer left pending, so the callback
     * is in place before onStartCommand can reach triggerTimeout. The wake lock is only created
     * here; startBackgroundTimer acquires it.
     */
    override fun onCreate() {
        super.onCreate()
        serviceInstance = this
        pendingTimeoutCallback?.let { onTimeoutCallback = it }
        pendingTimeoutCallback = null
        createNotificationChannel()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "BackgroundTimerService::Tag"
        )
        Log.d("BackgroundTimer", "Service created")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as when the system recreates a sticky service, returns without restarting
        // the countdown.
        val action = intent?.action ?: return START_STICKY

        when (action) {
            ACTION_START_TIMER -> {
                if (timerStarted) {
                    Log.d("BackgroundTimer", "Timer already started, ignoring duplicate")
                    return START_STICKY
                }

                val initialRemaining = intent.getIntExtra(EXTRA_REMAINING_SECONDS, 0)
                employeeId = intent.getIntExtra(EXTRA_EMPLOYEE_ID, -1)
                timerType = intent.getStringExtra(EXTRA_TIMER_TYPE) ?: "location"
                timerEndTime = intent.getLongExtra(EXTRA_TIMER_END_TIME, 0)

                // Example: with no end time sent and 300 s initial, the deadline becomes now +
                // 300000 ms.
                if (timerEndTime == 0L) {
                    timerEndTime = System.currentTimeMillis() + (initialRemaining * 1000L)
                }

                val now = System.currentTimeMillis()
                // Integer division drops the partial second, so 90500 ms left gives 90.
                val actualRemaining = ((timerEndTime - now) / 1000).toInt()

                Log.d("BackgroundTimer", "🚀 Starting service: initial=$initialRemaining, actualRemaining=$actualRemaining, endTime=$timerEndTime")

                if (actualRemaining <= 0) {
                    Log.d("BackgroundTimer", "⏰ Timer already expired!")
                    // A service started with startForegroundService must go foreground even
                    // when it stops at once; triggerTimeout takes the notice down again.
                    startForeground(SERVICE_ID, createNotification(0))
                    triggerTimeout()
                    return START_NOT_STICKY
                }

                // Set before the loop starts, so a second start intent that arrives meanwhile is
                // ignored as a duplicate.
                timerStarted = true
                startForeground(SERVICE_ID, createNotification(actualRemaining))
                startBackgroundTimer(actualRemaining)
            }
            ACTION_STOP_TIMER -> {
                Log.d("BackgroundTimer", "🛑 Stopping service")
                stopTimerInternal()
            }
            ACTION_UPDATE_REMAINING -> {
                val newRemaining = intent.getIntExtra(EXTRA_REMAINING_SECONDS, 0)
                // A value of 0 or less is ignored, so this path cannot end the countdown; only the
                // loop reaching zero does.
                if (newRemaining > 0) {
                    remainingSeconds = newRemaining
                    updateNotification(newRemaining)
                }
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed. The expired path
        // above returns START_NOT_STICKY because it has already stopped itself.
        return START_STICKY
    }

    /**
     * Resets first if a loop is already active, then counts down one second per tick. The notice
     * is refreshed on multiples of five and on each of the last ten seconds. Starting from 13, the
     * loop shows 10, 9, 8 and so on, and at 0 it hands over to triggerTimeout.
     */
    private fun startBackgroundTimer(initialRemaining: Int) {
        if (isTimerRunning) {
            stopBackgroundTimer()
        }

        remainingSeconds = initialRemaining
        isTimerRunning = true
        // The lock lasts the whole countdown plus a minute, so the CPU stays awake for every
        // tick; it is released at the end or on stop.
        wakeLock?.acquire((initialRemaining + 60) * 1000L)
        updateNotification(remainingSeconds)

        timerJob = scope.launch {
            // stopBackgroundTimer and triggerTimeout both clear isTimerRunning, so the loop also
            // ends at the next check after either one. cancel() additionally interrupts the
            // pending delay.
            while (isTimerRunning && remainingSeconds > 0) {
                delay(1000)
                remainingSeconds--

                if (remainingSeconds % 5 == 0 || remainingSeconds <= 10) {
                    updateNotification(remainingSeconds)
                }

                if (remainingSeconds <= 0) {
                    Log.d("BackgroundTimer", "⏰ Timer expired! Triggering auto-checkout.")
                    triggerTimeout()
                    break
                }
            }
        }
    }

    /**
     * Can run on the IO thread from the loop, or on the main thread from onStartCommand. For that
     * reason the callback is posted to the main looper rather than invoked directly, while the
     * wake lock and the stored timer are cleared here straight away.
     */
    private fun triggerTimeout() {
        isTimerRunning = false
        timerStarted = false

        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null

        val context = applicationContext
        TimerManager.getInstance(context).stopTimer()

        Handler(Looper.getMainLooper()).post {
            onTimeoutCallback?.invoke()
        }

        // The timeout notice goes under NOTIFICATION_ID, so the stopForeground(true) below removes
        // only the countdown notice and this one stays.
        updateNotification(0, isTimeout = true)

        // Stop foreground and service completely
        stopForeground(true)
        stopSelf()
    }
    /**
     * Leaves the foreground notice and the service alone; it is used before restarting the loop
     * and by stopTimerInternal.
     */
    private fun stopBackgroundTimer() {
        isTimerRunning = false
        timerJob?.cancel()
        timerJob = null
        remainingSeconds = 0
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    /**
     * Reached from ACTION_STOP_TIMER and from onDestroy. The second wake lock release finds the
     * field already null after stopBackgroundTimer.
     */
    private fun stopTimerInternal() {
        timerStarted = false
        stopBackgroundTimer()
        stopForeground(true)
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        stopSelf()
    }

    /**
     * Replaces any earlier callback, so only the last one set is run.
     */
    fun setOnTimeoutCallback(callback: () -> Unit) {
        onTimeoutCallback = callback
    }

    /**
     * Refreshes the foreground SERVICE_ID notice; the final timeout notice goes under the separate
     * NOTIFICATION_ID. For example, 125 s shows as "02:05".
     */
    private fun updateNotification(remainingSeconds: Int, isTimeout: Boolean = false) {
        val mins = remainingSeconds / 60
        val secs = remainingSeconds % 60
        val timeText = String.format(Locale.US, "%02d:%02d", mins, secs)

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, "timer_channel_v2")
            .setContentTitle(if (isTimeout) "⚠️ Auto Check-out Initiated" else "⏰ Duty Monitoring")
            .setContentText(
                if (isTimeout)
                    "You have been automatically checked out."
                else
                    "Auto check-out in: $timeText"
            )
            .setSmallIcon(R.drawable.trafic_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(!isTimeout)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(0xFF1A2980.toInt())
            .setColorized(true)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(if (isTimeout) NOTIFICATION_ID else SERVICE_ID, builder.build())
    }

    /**
     * Used only for startForeground calls. It is built at low priority, whereas updateNotification
     * reposts the same id at high priority; on O and later, the channel's importance governs
     * instead.
     */
    private fun createNotification(remainingSeconds: Int): Notification {
        val mins = remainingSeconds / 60
        val secs = remainingSeconds % 60
        val timeText = String.format(Locale.US, "%02d:%02d", mins, secs)

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, "timer_channel_v2")
            .setContentTitle("⏰ Duty Monitoring")
            .setContentText("Auto check-out in: $timeText")
            .setSmallIcon(R.drawable.trafic_logo)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(0xFF1A2980.toInt())
            .setColorized(true)
            .build()
    }

    /**
     * Running this on each onCreate is allowed, and an existing channel keeps the importance it
     * was first created with.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "timer_channel_v2",
                "Duty Timer",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Shows remaining time for auto check-out"
                enableVibration(false)
                setSound(null, null)
            }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears the instance first, so getInstance returns null during teardown. It then stops the
     * countdown in case the service is destroyed without a stop intent.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("BackgroundTimer", "Service destroyed")
        serviceInstance = null
        stopTimerInternal()
    }
}
