/*
 * A single test walks the whole path from launch to the dashboard and takes a screenshot at the
 * login screen and another at the dashboard. screenshot() copies the window's pixels into a bitmap
 * with PixelCopy and writes them out as a PNG.
 */
package com.mitarex.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a person would: MainActivity, sign in, the dashboard. Leaves PNG screenshots
 * in target/screenshots and prints the texts on screen. -Dapp.api points it at a separately
 * started API stand-in; -Dapp.mobile and -Dapp.password choose the officer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRunTest : AppTest() {

    @Test
    fun signInAndShowDashboard() {
        // By now setUpApp has started the test server and set api.base.url to it. This line
        // replaces that value, and it must run before launch() so the app reads the new one.
        System.getProperty("app.api")?.let { System.setProperty("api.base.url", it) }
        launch()
        waitForText("Duty Attendance Login")
        screenshot("login.png")
        // Without these properties, the defaults are the same officer that AppTest.signIn uses.
        type("mobile", System.getProperty("app.mobile") ?: "9000000001")
        type("password", System.getProperty("app.password") ?: "pass101")
        click("Sign In")
        // The test waits for both dashboard texts before taking the second screenshot.
        waitForText("Logout")
        waitForText("Current Duty")
        screenshot("dashboard.png")
        screenTexts().forEach { println("screen: $it") }
    }

    private fun screenshot(name: String) {
        // This lets pending frames draw before the pixels are copied.
        idle(100)
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The status stays -1 unless the callback runs, so a callback that never arrives fails
            // the assertion below.
            var status = -1
            PixelCopy.request(activity.window, bitmap, { status = it }, Handler(Looper.getMainLooper()))
            // The callback is posted to the main looper, which is paused under Robolectric, so it
            // only runs when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(PixelCopy.SUCCESS, status)
            // screenshot.dir overrides the folder, and mkdirs creates it on first use.
            val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
            File(dir, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${File(dir, name).absolutePath}")
        }
    }
}
