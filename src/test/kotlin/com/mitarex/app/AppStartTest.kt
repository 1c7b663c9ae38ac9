package com.mitarex.app

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tests of app start and session handling. They cover which screen opens with no session, with a
 * stored one, with an expired or invalidated one, and after sign-out, plus the blank-field check
 * on the login screen. A test that needs a session signs in through AuthRepository first, then
 * launches MainActivity and waits for text.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Test
    fun noSessionOpensLogin() {
        launch()
        waitForText("Duty Attendance Login")
        // The server's request log is empty, which shows that opening the login screen sends
        // nothing.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun storedSessionOpensDashboardWithTheOfficer() {
        signIn()
        launch()
        waitForText("Ravi Patil")
        waitForText("Buckle No: TRB-1101")
        waitForText("Central Traffic Police Station")
    }

    @Test
    fun staleOrInvalidSessionIsClearedAndLoginShown() {
        // The 31L keeps the product in Long: 31 × 86,400,000 ms is 2,678,400,000, which is past
        // Int's maximum of 2,147,483,647.
        val stale = listOf<(android.content.SharedPreferences.Editor) -> Unit>(
            { it.putLong("login_timestamp", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000) },
            { it.putBoolean("session_valid", false) }
        )
        for (change in stale) {
            signIn()
            // commit writes synchronously, so the change is stored before the activity starts.
            app.getSharedPreferences("auth_prefs", 0).edit().also(change).commit()
            launch()
            waitForText("Duty Attendance Login")
            assertFalse(auth.isLoggedIn())
            assertEquals(-1, auth.getCurrentEmployeeId())
            // Closing the activity lets the next case launch a fresh one, after a fresh signIn.
            scenario!!.close()
        }
    }

    @Test
    fun sessionInvalidatedWhileAwayIsClearedOnResume() {
        signIn()
        launch()
        waitForText("Ravi Patil")
        // Dropping to STARTED pauses the activity. Going back to RESUMED then runs its resume path
        // while the session is already invalid.
        scenario!!.moveToState(Lifecycle.State.STARTED)
        auth.invalidateSession()
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitForText("Duty Attendance Login")
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun signOutClearsStoredDataAndShowsLogin() {
        signIn()
        launch()
        waitForText("Ravi Patil")
        click("Logout")
        waitForText("Duty Attendance Login")
        assertFalse(auth.isLoggedIn())
        // Signing out drops the stored token as well as the logged-in flag.
        assertEquals(null, auth.getAuthToken())
    }

    @Test
    fun emptyMobileShowsMessageAndSendsNothing() {
        launch()
        type("password", "pass101")
        click("Sign In")
        waitForText("Please enter mobile number and password")
        assertTrue(server.requests.isEmpty())
    }
}
