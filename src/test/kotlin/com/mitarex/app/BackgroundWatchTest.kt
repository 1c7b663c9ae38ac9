/*
 * Exercises the app's background duty watch: the geofence exit countdown, the services that show
 * and keep that countdown, the shift-end alarm, monitor and worker, the boot handler and the timer
 * work chain. Each path ends in an automatic check-out, which the server records as a completed
 * session with is_auto_checkout set. Tests either check in through the screen, which arms the
 * geofence, or seed an open session and start a timer or service directly. Under Robolectric a
 * requested service start is only recorded, so the helpers take the intent the app sent and build
 * that service by hand.
 */
package com.mitarex.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.mitarex.app.services.ShiftEndService
import com.mitarex.app.utils.BackgroundTimerService
import com.mitarex.app.utils.GeofenceManager
import com.mitarex.app.utils.LocationForegroundService
import com.mitarex.app.utils.ShiftEndForegroundService
import com.mitarex.app.utils.ShiftEndScheduler
import com.mitarex.app.utils.ShiftEndWorker
import com.mitarex.app.utils.TimerManager
import com.mitarex.app.utils.TimerNotificationService
import com.mitarex.app.workers.TimerWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class BackgroundWatchTest : AppTest() {

    private val timer get() = TimerManager.getInstance(app)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Each posted notification is rendered as "title: text" so tests can match a notice by its
     * prefix; a notice with no text shows "null" after the colon.
     */
    private val notifications
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }

    /**
     * Takes the last session of employee 101, so a session added during the test is found after
     * any seeded ones; it throws if that employee has none.
     */
    private fun session() = server.data.getAsJsonArray("sessions").map { it.asJsonObject }.last { it["employee_id"].asInt == 101 }

    private fun autoCheckedOut() = session().let { it["status"].asString == "completed" && it["is_auto_checkout"].asBoolean }

    /** An open session at the stand-in, as a check-in earlier in the day leaves it. */
    private fun openSession() = server.data.getAsJsonArray("sessions").add(JsonObject().apply {
        // Dated today, checked in at midnight, with no check-out and status active, so a check-out
        // request finds it as the open session.
        val today = LocalDate.now().toString()
        addProperty("id", 50); addProperty("employee_id", 101); addProperty("date", today)
        addProperty("duty_point_id", 11); addProperty("shift_number", 1)
        addProperty("check_in", "$today 00:00:00"); add("check_out", JsonNull.INSTANCE); addProperty("status", "active")
        addProperty("is_auto_checkout", false)
    })

    /** The next start of this service that the app asked the system for. */
    private fun nextStart(type: Class<out Service>): Intent {
        // Pulls recorded service starts until one targets the given class. Starts of other
        // services are taken off the queue and dropped, and an empty queue makes waitUntil poll
        // again later.
        var intent: Intent? = null
        waitUntil("a start of ${type.simpleName}") {
            while (intent == null) intent = (shadowOf(app).nextStartedService ?: return@waitUntil false)
                .takeIf { it.component?.className == type.name }
            true
        }
        return intent!!
    }

    /** Starts the service as the system would, with the intent the app sent. */
    private fun <T : Service> startService(type: Class<T>) =
        Robolectric.buildService(type, nextStart(type)).create().startCommand(0, 1)

    /** Starts the shift monitor for officer 101 as the system would. */
    private fun startShiftMonitor(end: String, start: String? = null) =
        Robolectric.buildService(ShiftEndForegroundService::class.java, Intent(app, ShiftEndForegroundService::class.java)
            .setAction("ACTION_START_SHIFT_END_SERVICE").putExtra("employee_id", 101).putExtra("shift_start_time", start)
            .putExtra("shift_end_time", end).putExtra("employee_name", "Ravi Patil")).create().startCommand(0, 1)

    /**
     * Ends only once the geofence watch exists, which the exit tests need before they move the
     * fix.
     */
    private fun checkInOnScreen() {
        fixAt(18.5204, 73.8567)
        signIn()
        launch()
        click("Check In")
        click("Confirm")
        waitUntil("the geofence set up") { GeofenceManager.active != null }
    }

    @Before
    fun clearWatch() {
        // Starts every test with no countdown running, so the waits on isTimerRunning see only the
        // countdown the test itself causes; the notification grant lets the services' notices be
        // posted and read back.
        timer.stopTimer()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun exitStartsTheCountdownAndEnterCancelsTheExitTimer() {
        checkInOnScreen()
        // Moving about 2 km north puts the fix outside the geofence, which must start the exit
        // countdown.
        fixAt(18.5384, 73.8567)
        waitUntil("the countdown") { timer.isTimerRunning() }
        waitForText("Auto check-out in")
        // A fifteen-minute countdown that has just begun reads 14:5x, which is why the notice
        // below is matched by its leading 1.
        val service = startService(BackgroundTimerService::class.java)
        // One countdown notice, the foreground one, kept up to date.
        assertTrue(notifications.single { it.startsWith("⏰ Duty Monitoring") }.startsWith("⏰ Duty Monitoring: Auto check-out in: 1"))
        // Counts GeofenceManager log lines about a return; the count is taken before moving back,
        // so only a new line can satisfy the wait.
        val cancelled = { ShadowLog.getLogsForTag("GeofenceManager").count { it.msg.contains("employee returned to geofence") } }
        val before = cancelled()
        fixAt(18.5204, 73.8567)
        waitUntil("the exit timer cancelled") { cancelled() > before }
        // After the return, the watch itself must also report the fix as inside.
        assertTrue(GeofenceManager.active!!.isInside())
        // The CPU stays awake past ten minutes of a fifteen-minute countdown.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Destroying the service must take its countdown notice down with it.
        service.destroy()
        assertTrue(notifications.none { it.startsWith("⏰ Duty Monitoring") })
    }

    @Test
    fun countdownServiceCreatedPastItsEndChecksOut() {
        checkInOnScreen()
        fixAt(18.5384, 73.8567)
        waitUntil("the countdown") { timer.isTimerRunning() }
        // The system creates the service only after the countdown's end.
        val intent = nextStart(BackgroundTimerService::class.java)
            .putExtra(BackgroundTimerService.EXTRA_TIMER_END_TIME, System.currentTimeMillis() - 1000)
        val service = Robolectric.buildService(BackgroundTimerService::class.java, intent).create().startCommand(0, 1)
        // Started in the foreground, it went there before stopping.
        assertEquals(BackgroundTimerService.SERVICE_ID, shadowOf(service.get()).lastForegroundNotificationId)
        waitUntil("the automatic check-out") { autoCheckedOut() }
    }

    @Test
    fun outsideUntilTheExitWindowEndsChecksOut() {
        checkInOnScreen()
        // The exit window is a coroutine delay on a real-time dispatcher, which Robolectric's
        // clock does not move: this manager's 15 minutes are shortened to one second.
        GeofenceManager::class.java.getDeclaredField("EXIT_TIMEOUT_MS").apply { isAccessible = true }
            .setLong(GeofenceManager.active, 1000L)
        // The field is changed on the GeofenceManager instance that check-in just created, and
        // before the fix leaves, so the exit timer starts with the one-second window.
        fixAt(18.5384, 73.8567)
        waitUntil("the automatic check-out") { autoCheckedOut() }
        // After the automatic check-out the watch must be torn down, leaving
        // GeofenceManager.active null.
        waitUntil("the watch torn down") { GeofenceManager.active == null }
    }

    @Test
    fun countdownWithTimeLeftIsRestored() {
        signIn()
        // 300 seconds is five minutes, so once a second passes the restored countdown reads 04:xx,
        // hence the leading 0; the 240..300 range leaves up to a minute for the app to start.
        timer.startTimer(101, "TRB-1101", "geofence", 300)
        launch()
        waitForText("Auto check-out in 0")
        assertTrue(timer.getRemainingSeconds() in 240..300)
        // The restore must also ask for the countdown service, which nextStart waits for before
        // the service is built and destroyed.
        startService(BackgroundTimerService::class.java).destroy()
    }

    @Test
    fun countdownThatRanOutChecksOutOnStart() {
        openSession()
        signIn()
        // A one-second countdown followed by 1.1 s of real sleep has already expired when the app
        // launches, so the app must check out instead of restoring it; openSession gives the
        // server a session to close.
        timer.startTimer(101, "TRB-1101", "geofence", 1)
        Thread.sleep(1100)
        launch()
        waitUntil("the automatic check-out") { autoCheckedOut() }
    }

    @Test
    fun checkInArmsTheShiftEndWhoseAlarmChecksOut() {
        checkInOnScreen()
        // Check-in must both schedule an alarm and ask for the shift-end monitor service.
        waitUntil("the shift-end alarm") { alarms.peekNextScheduledAlarm() != null }
        assertEquals("ACTION_START_SHIFT_END_SERVICE", nextStart(ShiftEndForegroundService::class.java).action)
        assertTrue(ShiftEndWorker.isShiftEndScheduled(app, 101))
        // Building ShiftEndService with the alarm's saved intent acts as the alarm going off.
        val alarmIntent = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent
        Robolectric.buildService(ShiftEndService::class.java, alarmIntent).create().startCommand(0, 1)
        waitUntil("the automatic check-out") { autoCheckedOut() }
        // Once the check-out is done, the shift-end alarm must be cancelled.
        waitUntil("the alarm cancelled") { alarms.peekNextScheduledAlarm() == null }
    }

    @Test
    fun shiftMonitorPastTheEndChecksOutAndNotifies() {
        openSession()
        signIn()
        // A night shift ends tomorrow: its end today, already past, triggers nothing.
        startShiftMonitor("00:00:00", start = "22:00:00")
        // broadcastIntents holds every broadcast sent so far, so finding none with the
        // auto-checkout action shows the first monitor did nothing.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "ACTION_SHIFT_END_AUTO_CHECKOUT" })
        // Without a start time, the same 00:00:00 end counts as already past, and this monitor
        // checks out.
        startShiftMonitor("00:00:00")
        waitUntil("the automatic check-out") { autoCheckedOut() }
        waitUntil("the shift-end notice") { notifications.any { it.startsWith("✅ Shift Ended: Ravi Patil") } }
    }

    @Test
    fun shiftEndWorkerChecksOutOrRetries() {
        signIn()
        // Each call builds a fresh worker and runs doWork under runBlocking on a thread of its
        // own, which keeps the test thread free for waitUntil to poll; result.get() rethrows
        // anything the worker threw.
        val run = {
            val worker = TestListenableWorkerBuilder<ShiftEndWorker>(app).setInputData(
                workDataOf("employee_id" to 101, "shift_end_time" to "23:59:00", "employee_name" to "Ravi Patil")
            ).build()
            val result = Executors.newSingleThreadExecutor().submit<Any> { runBlocking { worker.doWork() } }
            waitUntil("the worker") { result.isDone }
            result.get()
        }
        // No open session: the check-out fails and the worker asks for a retry.
        assertEquals(ListenableWorker.Result.retry(), run())
        openSession()
        // With a session seeded, the same input now succeeds, and the session is closed as
        // automatic.
        assertEquals(ListenableWorker.Result.success(), run())
        assertTrue(autoCheckedOut())
    }

    @Test
    fun bootRearmsTheShiftAlarmAndMonitor() {
        signIn()
        // Arms both the alarm and the monitor, then cancels every scheduled alarm so that nothing
        // is left, as after a reboot.
        ShiftEndScheduler.scheduleShiftEndCheckout(app, "23:59:00", 101, "Ravi Patil")
        startShiftMonitor("23:59:00")
        // A reboot drops every alarm.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        assertEquals(null, alarms.peekNextScheduledAlarm())
        // After the boot broadcast, an alarm aimed at ShiftEndService must be scheduled again and
        // the monitor requested again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil("the alarm re-armed") { alarms.peekNextScheduledAlarm() != null }
        assertEquals(ShiftEndService::class.java.name, shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
        assertEquals("ACTION_START_SHIFT_END_SERVICE", nextStart(ShiftEndForegroundService::class.java).action)
    }

    @Test
    fun timerWorkerChainChecksOutAtZero() {
        openSession()
        signIn()
        var completed = false
        // A two-second chain tagged timer_101; the callback sets completed when the chain reaches
        // zero.
        TimerWorker.scheduleTimer(app, 101, 2, "location") { completed = true }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Each poll marks the initial delay as met for every enqueued timer_101 work, so each link
        // runs at once instead of waiting out its delay; the loop ends when the callback fires.
        waitUntil("the chain to end") {
            WorkManager.getInstance(app).getWorkInfosByTag("timer_101").get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setInitialDelayMet(it.id) }
            completed
        }
        assertTrue(autoCheckedOut())
    }

    @Test
    fun timerNotificationServiceShowsUpdatesAndClears() {
        // Matches only countdown notices, which carry this title and text prefix.
        val countdown = { notifications.filter { it.startsWith("⏰ Duty Monitoring: Auto check-out in: ") } }
        TimerNotificationService.startNotificationService(app, 120, 101, "geofence")
        val service = startService(TimerNotificationService::class.java)
        waitUntil("the countdown notice") { countdown().isNotEmpty() }
        // 61 seconds is one minute and one second, shown as 01:01.
        TimerNotificationService.updateNotification(app, 61)
        // The update reaches the service as a new start intent, delivered here with start id 2.
        service.withIntent(nextStart(TimerNotificationService::class.java)).startCommand(0, 2)
        // One notice, the foreground one, shows the update.
        assertTrue(countdown().single().endsWith("01:01"))
        // After the stop request and the service's destruction, no countdown notice may remain.
        TimerNotificationService.stopNotificationService(app)
        service.destroy()
        assertTrue(countdown().isEmpty())
    }

    @Test
    fun locationForegroundServiceShowsTheTrackingNotice() {
        val service = Robolectric.buildService(LocationForegroundService::class.java).create().startCommand(0, 1)
        // There must be exactly one notification, and its title (the part before the first colon)
        // must be the tracking title.
        assertEquals("Duty Monitoring Active", notifications.single().substringBefore(":"))
        // Android shows (and lets start) a foreground notice only on a channel that exists.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels.any { it.id == "location_foreground_channel_v2" })
        service.destroy()
        assertTrue(notifications.isEmpty())
    }
}
