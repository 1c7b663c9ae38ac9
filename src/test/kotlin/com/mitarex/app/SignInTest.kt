/*
 * Checks sign-in and the device checks around it: wrong passwords, device binding and the approval
 * states, and when a sign-out follows. It also checks that neither the password nor the token
 * reaches the HTTP log. Each case drives the login screen or signs in directly, then reads the
 * screen and the stored auth state.
 */
package com.mitarex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    private fun signInOnScreen(mobile: String, password: String) {
        launch()
        type("mobile", mobile)
        type("password", password)
        click("Sign In")
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        signInOnScreen("9000000001", "wrong")
        waitForText("Invalid mobile number or password")
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun signInLogsNeitherThePasswordNorTheToken() {
        // Collects every message published to the okhttp3.OkHttpClient logger during sign-in; the
        // handler is removed in finally so it never outlives the test.
        val logged = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        val logger = Logger.getLogger("okhttp3.OkHttpClient").apply { addHandler(handler) }
        try { signIn() } finally { logger.removeHandler(handler) }
        // The login request must show up in the log, so the check below cannot pass merely because
        // nothing was logged.
        assertTrue(logged.any { "login.php" in it })
        assertFalse(logged.any { "pass101" in it || auth.getAuthToken()!! in it })
    }

    @Test
    fun deviceBoundToAnotherOfficerIsRefused() {
        // This device is already tied to another officer; the app must show the message, not the
        // raw error code.
        signInOnScreen("9000000002", "pass102")
        waitForText("This device is already registered to another employee.")
        assertFalse(hasText("DEVICE_ALREADY_REGISTERED"))
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun unboundOfficerIsBoundToTheFirstDevice() {
        // A device id that no one holds: officer 102 gets it bound at first sign-in, and the app
        // stores it.
        useDevice("new-device-102")
        signInOnScreen("9000000002", "pass102")
        waitForText("Sunita Jadhav")
        assertEquals("new-device-102", auth.getStoredDeviceId())
    }

    @Test
    fun rejectedDeviceIsSignedOutWhenTheDashboardOpens() {
        signIn()
        // Set after sign-in, so the rejection is met only by the device check when the dashboard
        // opens.
        setDeviceStatus(101, "rejected")
        launch()
        waitForText("Duty Attendance Login")
        assertFalse(auth.isLoggedIn())
        assertTrue("check_device_status.php" in server.requests)
    }

    @Test
    fun deviceNotApprovedShowsItsMessageOnTheDashboard() {
        val messages = mapOf(
            "pending" to "Device approval is pending. Please wait for admin approval.",
            "change_requested" to "Device change request is pending with admin.",
            "blocked" to "Device not approved"
        )
        // Each status is set after sign-in and reset to approved at the end of the pass, because a
        // pending bound device makes the next sign-in itself fail.
        for ((status, message) in messages) {
            signIn()
            setDeviceStatus(101, status)
            launch()
            waitForText(message)
            waitForText("Your device approval is pending")
            // Closing the activity lets the next pass launch it fresh.
            scenario!!.close()
            setDeviceStatus(101, "approved")
        }
    }

    @Test
    fun deviceErrorsAtSignInShowTheirMessages() {
        val cases = listOf(
            listOf("other-device", "9000000001", "pass101", "This account is already logged in on another device."),
            listOf("pending-device-103", "9000000003", "pass103", "Device approval request is pending. Please wait for admin approval."),
            listOf("bound-device-101", "9000000001", "pass101", "Your device access has been rejected. Please contact administrator.")
        )
        // Employee 101's device stays rejected for the whole loop. The first case still fails on
        // the device mismatch, which the server checks before the status, while the third reaches
        // the rejection through 101's own bound device.
        setDeviceStatus(101, "rejected")
        for ((device, mobile, password, message) in cases) {
            useDevice(device)
            signInOnScreen(mobile, password)
            waitForText(message)
            assertFalse(hasText("|"))
            // A refused sign-in must not leave a device id stored.
            assertEquals(null, auth.getStoredDeviceId())
            scenario!!.close()
        }
    }
}
