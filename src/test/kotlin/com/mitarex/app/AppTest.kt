/*
 * Base class for the app tests. Before each test it resets the server's data, binds a device ID,
 * sets up a synchronous WorkManager and hooks a callback that records every Compose root as it is
 * created. The helpers then act like a user: launch MainActivity, type into tagged fields, click
 * by label and wait for text. Each step idles the main looper so coroutines and frames run.
 * useDevice, setDeviceStatus and fixAt prepare the device, the server data and the location.
 */
package com.mitarex.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.mitarex.app.models.Employee
import com.mitarex.app.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiStubServer
import java.time.Duration

/**
 * Runs the app from MainActivity against the API stand-in, which is started once per class loader
 * and put back to its seed data before every test. Compose runs as in the app (main looper, its
 * own dispatchers); the tests read and act on the semantics of every Compose root on screen,
 * dialogs included, while the main looper's clock moves on in small steps.
 */
abstract class AppTest {
    companion object {
        /**
         * Being lazy and in the companion, the server starts on the first use in the class loader
         * and later tests reuse it. Starting it also points api.base.url at it.
         */
        val server: ApiStubServer by lazy {
            ApiStubServer().start().also { System.setProperty("api.base.url", it.baseUrl) }
        }
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every read builds a new AuthRepository over the same application context.
     */
    val auth: AuthRepository get() = AuthRepository(app)
    var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The callback in setUpApp fills this with every Compose root created, dialogs included.
     * Entries are never removed, so nodes() has to skip the detached ones.
     */
    private val roots = mutableListOf<ViewRootForTest>()

    @Before
    fun setUpApp() {
        // The reset runs first, so data changed by an earlier test does not carry into this one.
        // The first call here is also what starts the server.
        server.reset()
        useDevice("bound-device-101")
        // This must be set before launch(), or the roots of the first screen are never recorded.
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        // A WorkManager of this test's application; delays pass when the test driver says so.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun tearDownApp() {
        scenario?.close()
        // Unhooking the callback stops roots created later from landing in this finished test's
        // list.
        ViewRootForTest.onViewCreatedCallback = null
    }

    fun useDevice(id: String) {
        // This writes the secure ANDROID_ID setting; setUpApp sets it before any launch.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    /** Sets an officer's device approval in the stand-in's data, as an administrator would. */
    fun setDeviceStatus(employeeId: Int, status: String) {
        // first throws NoSuchElementException when this officer has no device in the data. The
        // change lasts until the next reset().
        server.data.getAsJsonArray("devices").map { it.asJsonObject }
            .first { it["employee_id"].asInt == employeeId }.addProperty("status", status)
    }

    /** Grants location permission and puts a GPS fix at these coordinates, as the device would. */
    fun fixAt(latitude: Double, longitude: Double) {
        // The steps run in this order: grant permissions, switch the GPS provider on, then deliver
        // the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            // Both the wall-clock and elapsed times are set to now, so the location carries
            // current timestamps.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The looper is idled so that work posted by the location delivery runs before this
        // returns.
        idle()
    }

    /** Signs in through AuthRepository, as the login screen does, leaving a stored session. */
    fun signIn(mobile: String = "9000000001", password: String = "pass101"): Employee =
        runBlocking { auth.login(mobile, password).getOrThrow() }

    /**
     * The scenario is stored so that tearDownApp closes it, and the looper is idled once so the
     * first frame can compose.
     */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; idle() }

    /** Moves the main looper's clock on, running what falls due. */
    fun idle(millis: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Roots of closed screens and dismissed dialogs stay in the list but are detached, so they are
     * skipped. The tree is unmerged, so a button's label sits on a child node rather than on the
     * button.
     */
    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    /**
     * A node's texts are its Text entries, its editable text and its content description joined
     * with spaces. For a text field, that means both the label and the typed value count.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text, config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "))

    fun screenTexts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * This is a substring match, so a longer text that contains the wanted words also counts.
     */
    fun hasText(text: String) = screenTexts().any { it.contains(text) }

    /**
     * The timeout is measured in wall time, while each round moves the looper clock on by only 20
     * ms. The 5 ms sleep gives background threads, such as network calls, time to finish.
     */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (condition()) return
            // The failure message lists every text on screen at that moment.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; on screen: ${screenTexts()}")
            Thread.sleep(5)
        }
    }

    fun waitForText(text: String) = waitUntil("'$text'") { hasText(text) }

    /** Clicks the clickable element holding exactly this text (a button's label, a list entry). */
    fun click(text: String) {
        waitUntil("a clickable '$text'") { clickTarget(text) != null }
        // The target is looked up again after the wait because the tree can change between the
        // check and the click.
        clickTarget(text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun clickTarget(text: String): SemanticsNode? {
        // This is an exact match, unlike hasText.
        for (node in nodes().filter { n -> n.texts().any { it == text } }) {
            var target: SemanticsNode? = node
            // It climbs from the text node to the nearest ancestor that has a click action.
            while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
            // A disabled target is passed over and the next matching node is tried. The method
            // returns null when none is enabled.
            if (target != null && SemanticsProperties.Disabled !in target.config) return target
        }
        return null
    }

    /**
     * This throws NoSuchElementException when no node has the tag.
     */
    fun textOf(tag: String): String = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.texts().joinToString()

    /** Types into the text field with this test tag, replacing what it held. */
    fun type(tag: String, text: String) {
        waitUntil("field '$tag'") { nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == tag } }
        // SetText replaces the whole value, which the field's onValueChange then receives as the
        // new text.
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
