/*
 * Checks the dashboard's attendance history: the month calendar, search and date filters, paging
 * and CSV export. All of it is read from the server's sessions of November 2026, plus any sessions
 * a test adds. Each test signs in, opens the dashboard and waits for the history heading before
 * acting.
 */
package com.mitarex.app

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {

    private fun openDashboard() {
        signIn()
        launch()
        waitForText("Attendance History")
    }

    @Test
    fun calendarShowsAttendedDaysAndOpensADaysSheet() {
        openDashboard()
        // Steps back from the current month to November 2026 with (year − 2026) × 12 + month − 11
        // presses; a current month of February the following year gives 12 + 2 − 11 = 3.
        repeat(YearMonth.now().let { (it.year - 2026) * 12 + it.monthValue - 11 }) { click("◀ Prev") }
        waitForText("November 2026")
        // A day's label ends in "kamgiri" only when a sheet was submitted that day, as on the 2nd
        // but not on the 5th.
        waitForText("2026-11-02 present kamgiri")
        waitForText("2026-11-05 present")
        assertFalse(hasText("2026-11-05 present kamgiri"))
        click("2026-11-02 present kamgiri")
        waitForText("Date: 2026-11-02 • 🔒 Read only")
    }

    @Test
    fun searchDateFilterAndClear() {
        openDashboard()
        // The search ignores case, so lower-case text finds Station Road Signal while the Shivaji
        // Chowk rows drop out.
        type("historySearch", "station road")
        click("Search")
        waitUntil("only Station Road rows") { hasText("2026-11-03 • Station Road Signal") && !hasText("2026-11-02 • Shivaji Chowk") }
        // Clear drops the search, so the date filter that follows works on all rows.
        click("Clear")
        type("historyDate", "2026-11-05")
        click("Filter")
        waitUntil("only 2026-11-05") { hasText("2026-11-05 • Shivaji Chowk") && !hasText("2026-11-03 • Station Road Signal") }
        click("Clear")
        waitUntil("all rows") { hasText("2026-11-02 • Shivaji Chowk") && hasText("2026-11-03 • Station Road Signal") }
    }

    @Test
    fun secondPageShowsTheNextRows() {
        // Ten completed six-hour sessions on 1 to 10 October at duty point 12 push the history
        // onto a second page. Rows run newest first, so the oldest October days land on page 2
        // while the November rows stay on page 1.
        val sessions = server.data.getAsJsonArray("sessions")
        for (day in 1..10) sessions.add(JsonObject().apply {
            val date = "2026-10-%02d".format(day)
            addProperty("id", 100 + day); addProperty("employee_id", 101); addProperty("date", date)
            addProperty("duty_point_id", 12); addProperty("shift_number", 1)
            addProperty("check_in", "$date 08:00:00"); addProperty("check_out", "$date 14:00:00"); addProperty("status", "completed")
        })
        openDashboard()
        waitForText("Page 1 of 2")
        assertFalse(hasText("2026-10-01 • Station Road Signal"))
        click("Next")
        waitForText("Page 2 of 2")
        waitForText("2026-10-01 • Station Road Signal")
        waitForText("2026-10-03 • Station Road Signal")
        assertFalse(hasText("2026-11-05 • Shivaji Chowk"))
    }

    @Test
    fun exportWritesTheRangesSessionsAsCsv() {
        openDashboard()
        type("exportStart", "2026-11-01")
        type("exportEnd", "2026-11-04")
        click("Export CSV")
        waitForText("✅ Saved to ")
        // The saved path is read back from the screen text, and the file is opened from disk.
        val path = screenTexts().first { it.startsWith("✅ Saved to ") }.removePrefix("✅ Saved to ")
        val lines = File(path).readLines()
        assertTrue(path.startsWith(app.getExternalFilesDir(null)!!.absolutePath))
        // One header line, plus the two sessions that fall inside 1 to 4 November.
        assertEquals(3, lines.size)
        // 08:02:00 to 16:05:00 is 483 minutes, and 483 / 60 gives 8.05 hours; the next row's 270
        // minutes give 4.50.
        assertTrue(lines[1].startsWith("2026-11-02,Shivaji Chowk,1,08:02:00,16:05:00,8.05"))
        assertTrue(lines[2].startsWith("2026-11-03,Station Road Signal,1,08:10:00,12:40:00,4.50"))
    }

    @Test
    fun aRangeTheServerRefusesShowsTheMessage() {
        openDashboard()
        // An end date before the start date is refused by the server, and the app then shows its
        // own failure text.
        type("exportStart", "2026-11-10")
        type("exportEnd", "2026-11-01")
        click("Export CSV")
        waitForText("❌ Failed to export attendance")
    }
}
