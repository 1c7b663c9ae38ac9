/*
 * Wraps the attendance, duty-hold, Kamgiri form, calendar, export and leave endpoints of
 * ApiService for the app's screens. Each method builds one request object, awaits the matching
 * suspend call, and reduces the response to a plain value. The response counts as accepted only
 * when the HTTP call succeeded and the body's success flag is true. Failure handling differs by
 * method: some throw, some rethrow after logging, and others turn every error into false, null or
 * an empty list. The only state is the injected apiService, so the calls need no particular order.
 */
package com.mitarex.app.repository

import android.content.Context
import android.util.Log
import com.mitarex.app.models.DashboardData
import com.mitarex.app.models.EmployeeLeave
import com.mitarex.app.models.KamgiriData
import com.mitarex.app.models.KamgiriHistory
import com.mitarex.app.models.KamgiriResponse
import com.mitarex.app.network.ApiService
import com.mitarex.app.network.AttendanceActionRequest
import com.mitarex.app.network.CalendarRequest
import com.mitarex.app.network.DashboardRequest
import com.mitarex.app.network.EmployeeLeaveRequest
import com.mitarex.app.network.ExportRequest
import com.mitarex.app.network.HoldDutyRequest
import com.mitarex.app.network.KamgiriHistoryRequest
import com.mitarex.app.network.KamgiriRequest
import com.mitarex.app.network.KamgiriSaveRequest
import com.mitarex.app.network.KamgiriSubmissionByDateRequest
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateless apart from apiService, so any number of these calls can run side by side without
 * affecting each other.
 */
class DashboardRepository(private val apiService: ApiService) {

    /**
     * The employee ID goes in the request's employee_id field. Unlike the calls below, every failure
     * here is thrown rather than reported through the return value.
     */
    suspend fun getDashboardData(employeeId: String, page: Int = 1, search: String? = null, date: String? = null): DashboardData {
        // Null date and search are passed through as they are, leaving the server to apply its own
        // defaults.
        val request = DashboardRequest(
            employeeId = employeeId,
            date = date,
            search = search,
            page = page
        )
        val response = apiService.getDashboardData(request)
        if (response.isSuccessful && response.body()?.success == true) {
            // A response that is accepted but has no data field still throws, so a returned
            // DashboardData is never null.
            return response.body()?.data ?: throw Exception("No data received")
        }
        // On an HTTP error the body is usually absent, so the fixed message is used; the server's
        // message only appears when it answered with success false.
        throw Exception(response.body()?.message ?: "Failed to load dashboard data")
    }

    suspend fun checkIn(
        employeeId: String,
        latitude: Double,
        longitude: Double,
        accuracy: Float,
        deviceInfo: String?
    ): Boolean {
        // Two kinds of failure are kept apart here: a refusal by the server escapes as
        // IllegalStateException, while network or parsing errors are logged and reported as false.
        return try {
            val request = AttendanceActionRequest(
                employeeId = employeeId,
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                deviceInfo = deviceInfo,
                isAutoCheckout = false
            )
            val response = apiService.checkIn(request)
            // A refusal carries the server's reason (such as the distance to the duty point),
            // which is thrown on for the caller to show.
            check(response.body()?.success != false) { response.body()!!.message }
            // A missing body passes the check above, because null is not false, and then ends here
            // as false.
            response.isSuccessful && response.body()?.success == true
        } catch (e: IllegalStateException) {
            throw e
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Check-in error: ${e.message}")
            false
        }
    }

    /**
     * Location fields are nullable here, unlike checkIn, so an automatic checkout can be sent with
     * no position fix.
     */
    suspend fun checkOut(
        employeeId: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        deviceInfo: String?,
        isAutoCheckout: Boolean = false
    ): Boolean {
        return try {
            val request = AttendanceActionRequest(
                employeeId = employeeId,
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                deviceInfo = deviceInfo,
                isAutoCheckout = isAutoCheckout
            )
            val response = apiService.checkOut(request)
            // Unlike checkIn, a refusal is not thrown; any failure, including the server's reason,
            // collapses to false.
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Check-out error: ${e.message}")
            false
        }
    }

    suspend fun holdDuty(
        employeeId: String,
        action: String,
        reason: String,
        latitude: Double?,
        longitude: Double?,
        accuracy: Float?,
        deviceInfo: String?
    ): Boolean {
        return try {
            // The action string is sent unchanged, so the caller must pass a value the server
            // accepts.
            val request = HoldDutyRequest(
                employeeId = employeeId,
                action = action,
                reason = reason,
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                deviceInfo = deviceInfo
            )
            val response = apiService.holdDuty(request)
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Hold duty error: ${e.message}")
            false
        }
    }

    // Without a date, today's date is requested
    suspend fun getKamgiriData(employeeId: String, date: String? = null): KamgiriResponse? {
        // A refusal, or an accepted response without data, gives null; thrown errors are logged
        // and then rethrown to the caller.
        return try {
            // The date is formatted as four-digit year, two-digit month and two-digit day, in ASCII
            // digits whatever the device's language, and the server reads it in that form.
            val selectedDate = date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val request = KamgiriRequest(
                employeeId = employeeId,
                action = "get",
                date = selectedDate
            )
            val response = apiService.getKamgiriData(request)

            Log.d("DashboardRepo", "📡 getKamgiriData response: success=${response.isSuccessful}")

            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data
                Log.d("DashboardRepo", "📡 Templates count: ${data?.templates?.size ?: 0}")
                // Logs one line per template, which helps check which forms the server reports as
                // already submitted.
                data?.templates?.forEachIndexed { index, template ->
                    Log.d("DashboardRepo", "📋 Template $index: ${template.templateName} (id: ${template.templateId}) - Submitted: ${template.isSubmitted}")
                }
                data
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Get Kamgiri data error: ${e.message}")
            throw e
        }
    }

    // Without a date, the entry is saved for today
    suspend fun saveKamgiri(
        employeeId: String,
        templateId: Int,
        data: KamgiriData,
        date: String? = null
    ): Boolean {
        return try {
            // Same date format as getKamgiriData, so a save without a date targets the same day a
            // load without a date would read.
            val selectedDate = date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val request = KamgiriSaveRequest(
                employeeId = employeeId,
                action = "save",
                templateId = templateId,
                data = data,
                submissionDate = selectedDate
            )
            val response = apiService.saveKamgiri(request)
            // Any exception or refusal becomes false, so the caller cannot tell a network error
            // from a rejected save.
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Save Kamgiri error: ${e.message}")
            false
        }
    }

    /**
     * The limit defaults to 100 entries and is sent to the server as given.
     */
    suspend fun getKamgiriHistory(employeeId: String, limit: Int = 100): List<KamgiriHistory> {
        return try {
            val request = KamgiriHistoryRequest(
                employeeId = employeeId,
                action = "history",
                limit = limit
            )
            val response = apiService.getKamgiriHistory(request)
            if (response.isSuccessful && response.body()?.success == true) {
                // An accepted response without data and a refused response both give an empty
                // list, so an empty result does not prove the employee has no history.
                response.body()?.data ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Get history error: ${e.message}")
            throw e
        }
    }

    /**
     * All failures, whether HTTP, refusal, missing data or a thrown error, give null.
     */
    suspend fun getKamgiriSubmissionByDate(employeeId: String, date: String): KamgiriHistory? {
        return try {
            val request = KamgiriSubmissionByDateRequest(
                employeeId = employeeId,
                date = date
            )
            val response = apiService.getKamgiriSubmissionByDate(request)

            Log.d("DashboardRepo", "📡 getKamgiriSubmissionByDate response: success=${response.isSuccessful}")

            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data
                Log.d("DashboardRepo", "📡 Submission data: isUnlocked=${data?.isUnlocked}, canEdit=${data?.canEdit}")
                if (data != null) {
                    // Missing fields get fixed defaults. For example, if the server sends
                    // isUnlocked and canEdit as null, the item comes back locked and not editable.
                    // A missing date falls back to the requested date, and a missing status reads
                    // as "submitted".
                    val historyItem = KamgiriHistory(
                        id = data.id ?: 0,
                        date = data.date ?: date,
                        templateId = data.templateId ?: 0,
                        templateName = data.templateName ?: "",
                        rowHeaders = data.rowHeaders ?: emptyList(),
                        columns = data.columns ?: emptyList(),
                        data = data.data,
                        status = data.status ?: "submitted",
                        submittedAt = data.submittedAt,
                        updatedAt = data.updatedAt,
                        canEdit = data.canEdit ?: false,
                        isUnlocked = data.isUnlocked ?: false,
                        unlockedUntil = data.unlockedUntil
                    )
                    Log.d("DashboardRepo", "✅ Created history item: isUnlocked=${historyItem.isUnlocked}")
                    historyItem
                } else {
                    null
                }
            } else {
                Log.e("DashboardRepo", "❌ API error: ${response.body()?.message}")
                null
            }
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Error fetching Kamgiri by date: ${e.message}")
            null
        }
    }

    /**
     * The data stays an untyped map, so callers must know the keys and cast the values themselves.
     */
    suspend fun getCalendarData(employeeId: String, month: Int, year: Int): Map<String, Any>? {
        return try {
            val request = CalendarRequest(
                employeeId = employeeId,
                action = "calendar",
                month = month,
                year = year
            )
            val response = apiService.getCalendarData(request)
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Get calendar error: ${e.message}")
            null
        }
    }

    // Writes the exported file into the app's external files directory
    @Throws(IOException::class)
    suspend fun exportAttendance(
        context: Context,
        employeeId: String,
        format: String,
        startDate: String,
        endDate: String
    ): File {
        val request = ExportRequest(
            employeeId = employeeId,
            format = format,
            startDate = startDate,
            endDate = endDate
        )
        val response = apiService.exportAttendance(request)

        // Any HTTP failure or empty body throws before a file is created, so no empty file is left
        // behind.
        if (!response.isSuccessful || response.body() == null) {
            throw Exception("Failed to export attendance")
        }

        // The current time in milliseconds keeps file names apart between exports. For format
        // "CSV" the name becomes attendance_export_<millis>.csv, because the extension is
        // lowercased.
        val fileName = "attendance_export_${System.currentTimeMillis()}.${format.lowercase()}"
        val file = File(context.getExternalFilesDir(null), fileName)

        // use closes both streams even when the copy fails part way.
        response.body()?.let { body ->
            body.byteStream().use { inputStream ->
                FileOutputStream(file).use { outputStream -> inputStream.copyTo(outputStream) }
            }
        }

        // The file is returned after the streams are closed, so its contents are complete when the
        // caller opens it.
        return file
    }
    /**
     * Every failure gives null, which is the same result as an employee with no leave record, so
     * the caller cannot tell the two apart.
     */
    suspend fun getEmployeeLeave(employeeId: String): EmployeeLeave? {
        return try {
            val request = EmployeeLeaveRequest(employeeId = employeeId)
            val response = apiService.getEmployeeLeave(request)

            Log.d("DashboardRepo", "📡 getEmployeeLeave response: success=${response.isSuccessful}")

            if (response.isSuccessful && response.body()?.success == true) {
                val leaveData = response.body()?.data
                Log.d("DashboardRepo", "📡 Leave data: ${leaveData?.leaveType}")
                leaveData
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("DashboardRepo", "Error fetching leave: ${e.message}")
            null
        }
    }
}
