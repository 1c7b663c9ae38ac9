package com.mitarex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    fun deviceBoundToAnotherOfficerIsRefused() {
        signInOnScreen("9000000002", "pass102")
        waitForText("This device is already registered to another employee.")
        assertFalse(hasText("DEVICE_ALREADY_REGISTERED"))
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun unboundOfficerIsBoundToTheFirstDevice() {
        useDevice("new-device-102")
        signInOnScreen("9000000002", "pass102")
        waitForText("Sunita Jadhav")
        assertEquals("new-device-102", auth.getStoredDeviceId())
    }

    @Test
    fun rejectedDeviceIsSignedOutWhenTheDashboardOpens() {
        signIn()
        setDeviceStatus(101, "rejected")
        launch()
        waitForText("Duty Attendance Login")
        assertFalse(auth.isLoggedIn())
        assertTrue("check_device_status.php" in server.requests)
    }

    @Test
    fun pendingDeviceShowsThePendingMessage() {
        signIn()
        setDeviceStatus(101, "pending")
        launch()
        waitForText("Device approval is pending. Please wait for admin approval.")
        waitForText("Your device approval is pending")
    }
}
