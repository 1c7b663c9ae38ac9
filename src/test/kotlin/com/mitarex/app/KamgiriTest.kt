/*
 * Checks Kamgiri sheets, the daily forms filled in as a grid of cells. It covers the count of
 * assigned sheets on the dashboard, filling a sheet and submitting it with column totals, and
 * check-out held back until every sheet is in. It also covers editing past days, which is allowed
 * only where an unlock window is open. Results are checked in the server's kamgiri_submissions
 * list.
 */
package com.mitarex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class KamgiriTest : AppTest() {

    private fun waitForToast(text: String) = waitUntil("toast '$text'") { ShadowToast.showedToast(text) }

    /**
     * Finds the stored submission for one officer, template and date, or null when there is none.
     */
    private fun submission(employeeId: Int, templateId: Int, date: String) =
        server.data.getAsJsonArray("kamgiri_submissions").map { it.asJsonObject }.firstOrNull {
            it["employee_id"].asInt == employeeId && it["template_id"].asInt == templateId && it["date"].asString == date
        }

    /**
     * Types each value into the cell whose id is cell_<row>_<column>, with rows and columns
     * counted from 0.
     */
    private fun fill(rows: List<List<String>>) = rows.forEachIndexed { r, row -> row.forEachIndexed { c, v -> type("cell_${r}_$c", v) } }

    @Test
    fun twoAssignedSheetsOpenTheList() {
        signIn()
        launch()
        waitForText("0 of 2 sheets submitted")
        click("Fill Kamgiri")
        waitForText("Kamgiri Sheets")
        waitForText("Traffic Violations")
        waitForText("Accident Report")
    }

    /** In Marathi, whose digits are not ASCII, the sheet is still loaded and saved for today. */
    @Test
    @Config(qualifiers = "mr")
    fun aFilledSheetIsSubmittedWithItsTotals() {
        signIn()
        launch()
        waitForText("0 of 2 sheets submitted")
        click("Fill Kamgiri")
        click("Traffic Violations")
        // The column totals are 2 + 3, 5 + 0 and 1 + 4, which gives 5 in each column.
        fill(listOf(listOf("2", "5", "1"), listOf("3", "0", "4")))
        assertEquals(listOf("5", "5", "5"), (0..2).map { textOf("total_$it") })
        click("Submit")
        waitForToast("✅ Kamgiri submitted successfully!")
        waitForText("1 of 2 sheets submitted")
        // Today's line reads "no record kamgiri": there is no attendance session, but a sheet has
        // been submitted.
        waitForText("${LocalDate.now()} no record kamgiri")
        val saved = submission(101, 1, LocalDate.now().toString())!!["data"].asJsonObject
        // The cells are stored as the strings typed, while the totals are stored as numbers, hence
        // 5.0.
        assertEquals("[[\"2\",\"5\",\"1\"],[\"3\",\"0\",\"4\"]]", saved["rows"].toString())
        assertEquals("[5.0,5.0,5.0]", saved["totals"].toString())
    }

    @Test
    fun checkOutWaitsForTheLastSheetThenFinishesByItself() {
        // Officer 102 signs in on a device of its own and at its own duty point, so both sign-in
        // and check-in pass.
        useDevice("device-102")
        fixAt(18.5290, 73.8740)
        signIn("9000000002", "pass102")
        launch()
        val today = LocalDate.now().toString()
        waitForText("$today no record")
        click("Check In")
        click("Confirm")
        waitForToast("✅ Check-in successful!")
        waitForText("$today active")
        click("Check Out")
        click("Confirm")
        // The refusal opens the remaining sheet at once, so it can be filled without going back to
        // the list.
        waitForToast("Please submit all Kamgiri templates before checkout")
        waitForText("Traffic Violations")
        fill(listOf(listOf("1", "1", "1"), listOf("2", "2", "2")))
        click("Submit")
        // Submitting the last sheet completes the pending check-out without another press.
        waitForToast("⏰ Auto-checkout completed successfully!")
        waitForText("$today present kamgiri")
        val session = server.data.getAsJsonArray("sessions").map { it.asJsonObject }.single { it["employee_id"].asInt == 102 }
        assertEquals("completed", session["status"].asString)
        assertTrue(submission(102, 1, today) != null)
    }

    @Test
    fun aPastDayIsReadOnlyUnlessUnlocked() {
        signIn()
        launch()
        click("Kamgiri History")
        // The 2nd has no open unlock window, so its sheet is shown read only and offers no Submit.
        click("2026-11-02 • Traffic Violations")
        waitForText("Date: 2026-11-02 • 🔒 Read only")
        assertFalse(hasText("Submit"))
        click("Close")
        click("Kamgiri History")
        // The 3rd has an unlock window, so its sheet can be edited and saved again, replacing the
        // stored first cell with 7.
        click("2026-11-03 • Traffic Violations")
        waitForText("Date: 2026-11-03")
        assertFalse(hasText("Read only"))
        type("cell_0_0", "7")
        click("Submit")
        waitForToast("✅ Kamgiri submitted successfully!")
        assertEquals("7", submission(101, 1, "2026-11-03")!!["data"].asJsonObject["rows"].asJsonArray[0].asJsonArray[0].asString)
    }
}
