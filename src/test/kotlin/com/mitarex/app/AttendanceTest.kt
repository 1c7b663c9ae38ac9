/*
 * Drives the attendance screen end to end and then checks what the server stored in its session
 * list for today. Each test signs in, sets a location fix, opens the dashboard, presses buttons
 * and waits for toasts or screen text. Check-in at the duty point is the shared start. The hold,
 * check-out and leave cases build on it, and they also check the shift-end alarm, the geofence
 * watch and the timer that check-in arms.
 */
package com.mitarex.app

import android.app.AlarmManager
import com.google.gson.JsonArray
import com.mitarex.app.utils.GeofenceManager
import com.mitarex.app.utils.TimerManager
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AttendanceTest : AppTest() {

    /**
     * Re-read on every use, so each assertion sees the server's current data. Only today's
     * sessions count, keyed by LocalDate.toString(), which is always ISO with ASCII digits, so
     * sessions seeded for other days never match.
     */
    private val sessions get() = server.data.getAsJsonArray("sessions").map { it.asJsonObject }.filter { it["date"].asString == LocalDate.now().toString() }

    private fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.showedToast(text) }

    private fun openDashboard() {
        signIn()
        launch()
        waitForText("Current Duty")
    }

    /**
     * Check In only asks for confirmation, so Confirm must follow before the success toast can
     * appear.
     */
    private fun checkInAtDutyPoint() {
        fixAt(18.5204, 73.8567)
        openDashboard()
        click("Check In")
        click("Confirm")
        waitForToast("✅ Check-in successful!")
    }

    @Test
    fun checkInAtTheDutyPointOpensASession() {
        checkInAtDutyPoint()
        waitForText("Check Out")
        waitForText("(active)")
        assertEquals("active", sessions.single()["status"].asString)
    }

    @Test
    fun checkInFarFromTheDutyPointShowsTheServersRefusal() {
        // 0.018 degrees of latitude is about 0.018 × π/180 × 6 371 000 ≈ 2 001 m, so the server
        // refuses the check-in and its message gives that distance in metres.
        fixAt(18.5384, 73.8567) // 2 km north
        openDashboard()
        click("Check In")
        click("Confirm")
        waitForText("m away from Shivaji Chowk")
        assertTrue(sessions.isEmpty())
    }

    @Test
    fun checkInWithoutLocationPermissionShowsThePermissionMessage() {
        // Unlike the other tests, this one sets no location fix, so the app must refuse on its
        // own; the absence of a check_in.php request proves it never asked the server.
        openDashboard()
        click("Check In")
        click("Confirm")
        waitForToast("Location permission not granted.")
        assertFalse("check_in.php" in server.requests)
    }

    @Test
    fun holdNeedsAReasonThenResumes() {
        checkInAtDutyPoint()
        click("Hold Duty")
        // A two-letter reason falls under the three-character minimum, so the hold dialog has to
        // be opened again before a valid reason is typed.
        type("holdReason", "ab")
        click("Activate Hold")
        waitForToast("Please provide a valid reason (minimum 3 characters)")
        click("Hold Duty")
        type("holdReason", "Court duty")
        click("Activate Hold")
        waitForText("On hold: Court duty")
        assertEquals("on_hold", sessions.single()["status"].asString)
        // The hold must disarm the shift-end alarm and the resume must arm it again; both happen
        // asynchronously, so they are polled rather than asserted at once.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        waitUntil("the shift-end alarm disarmed on hold") { alarms.peekNextScheduledAlarm() == null }
        click("Resume Duty")
        click("Confirm")
        waitForToast("✅ Duty resumed successfully!")
        waitForText("Hold Duty")
        assertEquals("active", sessions.single()["status"].asString)
        waitUntil("the shift-end alarm armed again") { alarms.peekNextScheduledAlarm() != null }
    }

    @Test
    fun checkOutWithNoSheetsClosesTheSessionWithItsHours() {
        // Empties every template's assigned_to list so that no Kamgiri sheet is due, and check-out
        // is not held back waiting for one as it is in KamgiriTest.
        server.data.getAsJsonArray("kamgiri_templates").forEach { it.asJsonObject.add("assigned_to", JsonArray()) }
        checkInAtDutyPoint()
        click("Check Out")
        click("Confirm")
        waitForToast("✅ Check-out successful!")
        waitForText("(completed)")
        // Check-out follows check-in within the same minute, so the whole-minute duration is 0 and
        // the hours read 0.00.
        waitForText("Present, 0.00 h")
        val session = sessions.single()
        assertEquals("completed", session["status"].asString)
        // A manual check-out must leave the auto flag false, which tells it apart from the
        // automatic check-outs in BackgroundWatchTest.
        assertFalse(session["is_auto_checkout"].asBoolean)
        // The watch armed at check-in is torn down.
        waitUntil("the geofence removed") { GeofenceManager.active == null }
        assertEquals(null, shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        assertFalse(TimerManager.getInstance(app).isTimerRunning())
    }

    /** In Marathi, whose digits are not ASCII, today's date still falls inside the leave. */
    @Test
    @Config(qualifiers = "mr")
    fun leaveTodayShowsTheBannerAndRefusesCheckIn() {
        // An approved leave for employee 101 running from today to tomorrow; its dates are ISO
        // strings, which the server compares as text to decide whether today falls inside.
        server.data.getAsJsonArray("leaves").add(JsonObject().apply {
            addProperty("id", 9); addProperty("employee_id", 101); addProperty("leave_type", "Medical Leave")
            addProperty("leave_date_from", LocalDate.now().toString()); addProperty("leave_date_to", LocalDate.now().plusDays(1).toString())
            addProperty("total_days", 2); addProperty("status", "approved")
        })
        fixAt(18.5204, 73.8567)
        openDashboard()
        waitForText("On leave today: Medical Leave")
        // The Check In button is still offered on leave; the refusal comes only on confirming, and
        // no session is created.
        click("Check In")
        click("Confirm")
        waitForToast("❌ You are on approved leave. Cannot check in.")
        assertTrue(sessions.isEmpty())
    }
}
