package com.mitarex.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Keeps one countdown in SharedPreferences as an absolute wall-clock end time, so the remaining
 * time can be worked out again after the process restarts.
 */
class TimerManager(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "duty_timer_prefs"
        private const val KEY_TIMER_END_TIME = "timer_end_time"
        private const val KEY_TIMER_TYPE = "timer_type"
        private const val KEY_EMPLOYEE_ID = "employee_id"
        private const val KEY_BUCKLE_NO = "buckle_no"
        private const val KEY_IS_TIMER_RUNNING = "is_timer_running"
        private const val KEY_TIMER_SESSION_ACTIVE = "timer_session_active" // Track session
        private const val KEY_TOTAL_DURATION = "total_duration" // Store total duration

        private var instance: TimerManager? = null
        /**
         * Holds only the application context, so no Activity is kept alive by the cached instance.
         */
        fun getInstance(context: Context): TimerManager {
            if (instance == null) {
                instance = TimerManager(context.applicationContext)
            }
            return instance!!
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Starts a 15-minute timer (or custom duration)
     */
    fun startTimer(employeeId: Int, buckleNo: String, timerType: String, totalDuration: Int = 900) {
        val currentTime = System.currentTimeMillis()
        // totalDuration is in seconds; the 1000L makes the multiply run in Long. For example, 900
        // becomes 900000 ms.
        val endTime = currentTime + (totalDuration * 1000L)

        prefs.edit().apply {
            putLong(KEY_TIMER_END_TIME, endTime)
            putString(KEY_TIMER_TYPE, timerType)
            putInt(KEY_EMPLOYEE_ID, employeeId)
            putString(KEY_BUCKLE_NO, buckleNo)
            putBoolean(KEY_IS_TIMER_RUNNING, true)
            putBoolean(KEY_TIMER_SESSION_ACTIVE, true) // Mark session as active
            putInt(KEY_TOTAL_DURATION, totalDuration)
            // apply() writes to disk in the background, but this prefs object returns the new
            // values to readers at once.
            apply()
        }

        Log.d("TimerManager", "✅ Timer started: endTime=$endTime, type=$timerType")
    }

    /**
     * Stops and clears the timer
     */
    fun stopTimer() {
        prefs.edit().apply {
            putBoolean(KEY_IS_TIMER_RUNNING, false)
            putBoolean(KEY_TIMER_SESSION_ACTIVE, false) // Mark session as inactive
            // An end time of 0 means "no timer", and every reader checks for it.
            putLong(KEY_TIMER_END_TIME, 0)
            putInt(KEY_TOTAL_DURATION, 0)
            apply()
        }
        Log.d("TimerManager", "🛑 Timer stopped and cleared")
    }

    /**
     * Gets remaining time in seconds
     */
    fun getRemainingSeconds(): Long {
        // isTimerRunning() may clear an expired timer, so this read can also write.
        if (!isTimerRunning()) {
            return 0L
        }

        val endTime = prefs.getLong(KEY_TIMER_END_TIME, 0)

        // If endTime is 0, timer hasn't been set up yet
        if (endTime == 0L) {
            return 0L
        }

        val currentTime = System.currentTimeMillis()
        val remainingMillis = endTime - currentTime
        // Integer division truncates, so 1999 ms left gives 1, and anything under 1000 ms gives 0.
        val remainingSeconds = (remainingMillis / 1000L).coerceAtLeast(0L)

        Log.d("TimerManager", "⏱️ Remaining: $remainingSeconds seconds (endTime=$endTime, currentTime=$currentTime)")

        // This can also happen in the last second before the end time, and it still clears the
        // timer.
        if (remainingSeconds <= 0) {
            // Timer has expired, clean up
            stopTimer()
            return 0L
        }

        return remainingSeconds
    }

    /**
     * Gets remaining time as Int (for compatibility)
     */
    fun getRemainingSecondsAsInt(): Int {
        // The stored duration started as Int seconds, so the remaining count fits in Int.
        return getRemainingSeconds().toInt()
    }

    /**
     * Checks if a timer is currently running
     */
    fun isTimerRunning(): Boolean {
        // A leftover running flag is not trusted on its own; a passed end time clears it here.
        val isRunning = prefs.getBoolean(KEY_IS_TIMER_RUNNING, false)
        if (!isRunning) {
            return false
        }

        val endTime = prefs.getLong(KEY_TIMER_END_TIME, 0)
        if (endTime == 0L) {
            return false
        }

        val currentTime = System.currentTimeMillis()

        // IMPORTANT: If current time >= end time, timer has expired
        val hasExpired = currentTime >= endTime

        if (hasExpired) {
            stopTimer()
            return false
        }

        return true
    }

    /**
     * Checks if a timer session is active; only true while the timer is still running
     */
    fun isTimerSessionActive(): Boolean {
        if (!isTimerRunning()) {
            return false
        }

        // This flag is written together with the running flag in startTimer and stopTimer.
        return prefs.getBoolean(KEY_TIMER_SESSION_ACTIVE, false)
    }

    /**
     * Gets the timer type
     */
    fun getTimerType(): String? {
        return prefs.getString(KEY_TIMER_TYPE, null)
    }

    /**
     * Gets the employee ID associated with the timer
     */
    fun getEmployeeId(): Int {
        // Returns -1 when no timer was ever started.
        return prefs.getInt(KEY_EMPLOYEE_ID, -1)
    }

    /**
     * Gets the buckle number associated with the timer
     */
    fun getBuckleNo(): String {
        return prefs.getString(KEY_BUCKLE_NO, "") ?: ""
    }

    /**
     * Gets the timer end time in milliseconds
     */
    fun getTimerEndTime(): Long {
        return prefs.getLong(KEY_TIMER_END_TIME, 0)
    }

    /**
     * Gets the total duration of the timer
     */
    fun getTotalDuration(): Int {
        // Gives 900 only if nothing was ever stored; after stopTimer it gives 0.
        return prefs.getInt(KEY_TOTAL_DURATION, 900) // Default 15 minutes
    }

    /**
     * Checks if timer should be considered expired
     */
    fun isTimerExpired(): Boolean {
        // Returns true when no timer exists, so callers cannot tell "never started" from "ran
        // out".
        if (!isTimerRunning()) {
            return true
        }

        val endTime = prefs.getLong(KEY_TIMER_END_TIME, 0)
        if (endTime == 0L) {
            return true
        }

        val currentTime = System.currentTimeMillis()
        return currentTime >= endTime
    }

    /**
     * Formats remaining time as MM:SS
     */
    fun formatRemainingTime(seconds: Long): String {
        // Minutes are not capped at 59. For example, 3700 gives "61:40".
        val minutes = seconds / 60
        val secs = seconds % 60
        return String.format("%02d:%02d", minutes, secs)
    }

    /**
     * Formats remaining time as MM:SS (Int version)
     */
    fun formatRemainingTime(seconds: Int): String {
        val minutes = seconds / 60
        val secs = seconds % 60
        return String.format("%02d:%02d", minutes, secs)
    }
}
