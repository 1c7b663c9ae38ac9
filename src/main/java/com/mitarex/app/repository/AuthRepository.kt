/*
 * Logs an employee in against a server with this device's identity and keeps the resulting session
 * in a private SharedPreferences file. login runs the network call on the IO dispatcher and sends
 * the ANDROID_ID with model, OS and app version. On success saveAuthData writes the token, device
 * id and employee fields; on failure server codes become messages. The other methods read or
 * change that same file: getCurrentEmployee rebuilds an Employee, isSessionValid checks flags and
 * a 30-day age, and validateSessionWithServer rewrites session_valid. logout clears the whole file
 * at once.
 */
package com.mitarex.app.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.mitarex.app.models.Employee
import com.mitarex.app.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Uses the Context only for the prefs file, ANDROID_ID and package info, so instances built on the
 * same context read and write one shared stored session.
 */
class AuthRepository(private val context: Context) {

    /**
     * These codes are matched against response.errorCode and added after a '|' at the end of
     * failure messages, so a caller can split a message into display text and code.
     */
    companion object {
        const val DEVICE_MISMATCH = "DEVICE_MISMATCH"
        const val DEVICE_REJECTED = "DEVICE_REJECTED"
        const val DEVICE_ALREADY_REGISTERED = "DEVICE_ALREADY_REGISTERED"
        const val DEVICE_CHANGE_PENDING = "DEVICE_CHANGE_PENDING"
        const val APPROVAL_PENDING = "APPROVAL_PENDING"
        const val APPROVAL_REQUIRED = "APPROVAL_REQUIRED"
    }

    /**
     * Holds every session key written by saveAuthData; logout wipes all of them with a single
     * clear().
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    /**
     * Read fresh on each call; the same value is sent at login, saved as device_id and compared
     * again in isDeviceMatch.
     */
    private fun getDeviceId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Never throws for the failures it catches: every outcome comes back as a Result, and each
     * caught exception becomes a failure with a user-facing message.
     */
    suspend fun login(mobile: String, password: String): Result<Employee> {
        return withContext(Dispatchers.IO) {
            try {
                val deviceId = getDeviceId()
                val deviceName = Build.MODEL
                val androidVersion = Build.VERSION.RELEASE
                val appVersion = getAppVersion()

                Log.d("AuthRepo", "Attempting login with deviceId: $deviceId")
                Log.d("AuthRepo", "Device Name: $deviceName, Android: $androidVersion")

                val response = RetrofitClient.apiService.loginWithDetails(
                    mobile = mobile,
                    password = password,
                    deviceId = deviceId,
                    deviceName = deviceName,
                    androidVersion = androidVersion,
                    appVersion = appVersion
                )

                Log.d("AuthRepo", "Login response success: ${response.success}")
                Log.d("AuthRepo", "Login response message: ${response.message}")
                Log.d("AuthRepo", "Error code: ${response.errorCode}")
                Log.d("AuthRepo", "Requires logout: ${response.requiresLogout}")

                if (response.success) {
                    // Accepts either response shape, preferring data; if both are null the login
                    // counts as failed even though the server reported success.
                    val employee = response.data ?: response.employee

                    if (employee != null) {
                        Log.d("AuthRepo", "Employee data - ID: ${employee.id}, Name: ${employee.name}, BuckleNo: ${employee.buckleNo}, StationName: ${employee.stationName}")
                        // A missing token is stored as an empty string, which isLoggedIn still
                        // treats as present because it only checks for null.
                        saveAuthData(response.token ?: "", employee, deviceId)
                        Result.success(employee)
                    } else {
                        Result.failure(Exception("Employee data not found in response"))
                    }
                } else {
                    // A rejection wipes the stored session before returning; return@withContext
                    // leaves the block early so the message mapping below is skipped.
                    if (response.requiresLogout == true || response.errorCode == "DEVICE_REJECTED") {
                        logout()
                        return@withContext Result.failure(Exception(
                            response.message ?: "Your device access has been rejected. Please contact administrator."
                        ))
                    }

                    // Builds "text|CODE"; for example DEVICE_CHANGE_PENDING gives "Device change
                    // request is pending. Please wait for admin approval.|DEVICE_CHANGE_PENDING".
                    // Only DEVICE_ALREADY_REGISTERED keeps the server's own message when one is
                    // present.
                    val errorMessage = when (response.errorCode) {
                        DEVICE_MISMATCH -> "This account is already logged in on another device. Please contact your administrator.|${DEVICE_MISMATCH}"
                        DEVICE_CHANGE_PENDING -> "Device change request is pending. Please wait for admin approval.|${DEVICE_CHANGE_PENDING}"
                        DEVICE_ALREADY_REGISTERED -> "${response.message ?: "This device is already registered to another employee."}|${DEVICE_ALREADY_REGISTERED}"
                        APPROVAL_REQUIRED -> "First time login. Device approval request sent to admin. Please wait for approval.|${APPROVAL_REQUIRED}"
                        APPROVAL_PENDING -> "Device approval request is pending. Please wait for admin approval.|${APPROVAL_PENDING}"
                        else -> {
                            // For a null or unknown code, the message is searched in this order
                            // with case-sensitive matching, so text containing both "another
                            // device" and "pending" maps to DEVICE_MISMATCH. The last branch adds
                            // no '|' code.
                            when {
                                response.message?.contains("another device") == true -> "This account is already logged in on another device. Please contact your administrator.|${DEVICE_MISMATCH}"
                                response.message?.contains("pending") == true -> "${response.message}|${APPROVAL_PENDING}"
                                response.message?.contains("rejected") == true -> "${response.message}|${DEVICE_REJECTED}"
                                else -> response.message ?: "Login failed"
                            }
                        }
                    }
                    Result.failure(Exception(errorMessage))
                }
            } catch (e: UnknownHostException) {
                Log.e("AuthRepo", "Network error: ${e.message}")
                Result.failure(Exception("Cannot connect to server. Please check your internet connection."))
            } catch (e: SocketTimeoutException) {
                Log.e("AuthRepo", "Timeout error: ${e.message}")
                Result.failure(Exception("Connection timeout. Please try again."))
            } catch (e: ConnectException) {
                Log.e("AuthRepo", "Connection error: ${e.message}")
                Result.failure(Exception("Cannot connect to server. Please check if the server is running."))
            } catch (e: HttpException) {
                Log.e("AuthRepo", "HTTP error: ${e.message()}")
                Result.failure(Exception("Server error: ${e.message()}"))
            } catch (e: IOException) {
                Log.e("AuthRepo", "IO error: ${e.message}")
                Result.failure(Exception("Network error: ${e.message}"))
            } catch (e: Exception) {
                Log.e("AuthRepo", "Unknown error: ${e.message}")
                Result.failure(Exception("Login failed: ${e.message}"))
            }
        }
    }

    /**
     * Falls back to "1.0" both when versionName is null and when the package lookup throws.
     */
    private fun getAppVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background, so the
     * reads after it already see the new values.
     */
    private fun saveAuthData(token: String, employee: Employee, deviceId: String) {
        Log.d("AuthRepo", "=== SAVING EMPLOYEE DATA ===")
        Log.d("AuthRepo", "Employee ID: ${employee.id}")
        Log.d("AuthRepo", "Employee Name: ${employee.name}")
        Log.d("AuthRepo", "Employee Buckle No: ${employee.buckleNo}")
        Log.d("AuthRepo", "Employee Designation: ${employee.designation}")
        Log.d("AuthRepo", "Employee Station ID: ${employee.stationId}")
        Log.d("AuthRepo", "Employee Station Name: ${employee.stationName}")
        Log.d("AuthRepo", "Device ID: $deviceId")

        prefs.edit().apply {
            putString("auth_token", token)
            putString("device_id", deviceId)
            putInt("employee_id", employee.id)
            putString("employee_name", employee.name)
            putString("employee_mobile", employee.mobile)
            putString("employee_designation", employee.designation)
            putString("employee_buckle_no", employee.buckleNo)
            putInt("station_id", employee.stationId)
            // A null station name or hierarchy order is stored as the default, so later reads
            // cannot tell a default from a value the server sent.
            putString("station_name", employee.stationName ?: "Police Station")
            putInt("hierarchy_order", employee.hierarchyOrder ?: 0)
            putBoolean("is_logged_in", true)
            // This timestamp starts the 30-day limit in isSessionValid, and setting session_valid
            // to true undoes any earlier invalidation.
            putLong("login_timestamp", System.currentTimeMillis())
            putBoolean("session_valid", true)
            apply()
        }

        val verifyBuckle = prefs.getString("employee_buckle_no", null)
        val verifyStation = prefs.getString("station_name", null)
        val verifyDeviceId = prefs.getString("device_id", null)
        Log.d("AuthRepo", "Verified saved BuckleNo: $verifyBuckle")
        Log.d("AuthRepo", "Verified saved StationName: $verifyStation")
        Log.d("AuthRepo", "Verified saved DeviceId: $verifyDeviceId")
    }

    fun getStoredDeviceId(): String? {
        return prefs.getString("device_id", null)
    }

    /**
     * Returns false when no login has stored a device id, because null never equals the current
     * ANDROID_ID.
     */
    fun isDeviceMatch(): Boolean {
        val storedDeviceId = getStoredDeviceId()
        val currentDeviceId = getDeviceId()
        return storedDeviceId == currentDeviceId
    }

    fun getAuthToken(): String? {
        return prefs.getString("auth_token", null)
    }

    /**
     * Returns null when the logged-in flag is off or the id is the -1 sentinel. deviceIdRegistered
     * only records whether a device_id key exists, and lastLoginAt is always null because it is
     * never stored.
     */
    fun getCurrentEmployee(): Employee? {
        val isLoggedIn = prefs.getBoolean("is_logged_in", false)
        Log.d("AuthRepo", "isLoggedIn: $isLoggedIn")

        if (!isLoggedIn) return null

        val id = prefs.getInt("employee_id", -1)
        val buckleNo = prefs.getString("employee_buckle_no", "")
        val stationName = prefs.getString("station_name", null)
        Log.d("AuthRepo", "Retrieved - ID: $id, BuckleNo: $buckleNo, StationName: $stationName")

        if (id == -1) return null

        return Employee(
            id = id,
            stationId = prefs.getInt("station_id", 0),
            name = prefs.getString("employee_name", "") ?: "",
            buckleNo = buckleNo ?: "",
            designation = prefs.getString("employee_designation", "") ?: "",
            mobile = prefs.getString("employee_mobile", "") ?: "",
            hierarchyOrder = prefs.getInt("hierarchy_order", 0),
            stationName = stationName ?: "Police Station",
            deviceIdRegistered = prefs.contains("device_id"),
            lastLoginAt = null
        )
    }

    fun getStationName(): String {
        return prefs.getString("station_name", "Police Station") ?: "Police Station"
    }

    /**
     * Both the flag and the token key must exist; after logout both are gone, so this returns
     * false.
     */
    fun isLoggedIn(): Boolean {
        val result = prefs.getBoolean("is_logged_in", false) && getAuthToken() != null
        Log.d("AuthRepo", "isLoggedIn function: $result")
        return result
    }

    fun logout() {
        Log.d("AuthRepo", "Logging out, clearing preferences")
        prefs.edit().clear().apply()
    }

    fun getCurrentEmployeeId(): Int {
        return prefs.getInt("employee_id", -1)
    }

    fun getCurrentBuckleNo(): String {
        return prefs.getString("employee_buckle_no", "") ?: ""
    }

    /**
     * Same stored token as getAuthToken, but an empty string replaces null.
     */
    fun getCurrentAuthToken(): String {
        return prefs.getString("auth_token", "") ?: ""
    }

    /**
     * The checks run in order: login state, then the session_valid flag (true when the key is
     * absent), then age. At most 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; a login 29 days ago
     * passes, and one exactly 30 days old fails because the comparison is strict.
     */
    fun isSessionValid(): Boolean {
        if (!isLoggedIn()) return false

        val sessionValid = prefs.getBoolean("session_valid", true)
        if (!sessionValid) {
            Log.d("AuthRepo", "Session marked as invalid")
            return false
        }

        val loginTimestamp = prefs.getLong("login_timestamp", 0)
        val currentTime = System.currentTimeMillis()
        val sessionDuration = currentTime - loginTimestamp

        // 30 days max session
        val maxSessionDuration = 30L * 24 * 60 * 60 * 1000
        return sessionDuration < maxSessionDuration
    }

    /**
     * Only flips the flag, so the stored employee and token remain: getCurrentEmployee still
     * returns data while isSessionValid returns false.
     */
    fun invalidateSession() {
        Log.d("AuthRepo", "Session invalidated - device rejected")
        prefs.edit().putBoolean("session_valid", false).apply()
    }

    /**
     * Without a stored employee it returns false without calling the server; otherwise it sends
     * the id as a string and the token, or an empty string if there is none.
     */
    suspend fun validateSessionWithServer(): Boolean {
        val employee = getCurrentEmployee() ?: return false

        return try {
            val response = RetrofitClient.apiService.checkDeviceStatus(
                employee.id.toString(),
                getAuthToken() ?: ""
            )

            // Only an explicit deviceApproved == true restores validity; null counts as not
            // approved.
            if (response.success && response.deviceApproved == true) {
                prefs.edit().putBoolean("session_valid", true).apply()
                true
            } else {
                // Both branches set session_valid to false; the rejected branch goes through
                // invalidateSession, which also logs the rejection.
                if (response.deviceApprovalStatus == "rejected") {
                    invalidateSession()
                    false
                } else {
                    prefs.edit().putBoolean("session_valid", false).apply()
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("AuthRepo", "Session validation error: ${e.message}")
            prefs.getBoolean("session_valid", true)
        }
    }
}
