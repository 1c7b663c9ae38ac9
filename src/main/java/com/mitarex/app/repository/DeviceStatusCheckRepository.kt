/*
 * Asks the server whether the stored employee's device is approved and maps the answer to a
 * DeviceStatusResult. It reads the employee id and token saved in the auth_prefs
 * SharedPreferences, calls ApiService.checkDeviceStatus, and writes the outcome back.
 * session_valid is set true only on approval and false for pending, change-requested or unknown
 * states, while a rejection invalidates the session through AuthRepository and wipes the
 * preferences. Network and server failures come back as results instead of being thrown.
 */
package com.mitarex.app.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mitarex.app.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class DeviceStatusCheckRepository(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    private val authRepository = AuthRepository(context)

    /**
     * withContext(Dispatchers.IO) keeps the preference reads and the request off the caller's
     * thread, and every path, including each catch, returns a result.
     */
    suspend fun checkDeviceStatus(): DeviceStatusResult = withContext(Dispatchers.IO) {
        try {
            val employeeId = prefs.getInt("employee_id", -1)
            val authToken = prefs.getString("auth_token", "") ?: ""

            // -1 is the getInt default, so it means no employee id was ever stored or the
            // preferences were cleared.
            if (employeeId == -1) {
                Log.d("DeviceStatus", "No stored employee data, returning NOT_LOGGED_IN")
                return@withContext DeviceStatusResult.NotLoggedIn
            }

            Log.d("DeviceStatus", "Checking device status for employee: $employeeId")

            val response = RetrofitClient.apiService.checkDeviceStatus(
                employeeId.toString(),
                authToken
            )

            Log.d("DeviceStatus", "Response success: ${response.success}")
            Log.d("DeviceStatus", "Response message: ${response.message}")
            Log.d("DeviceStatus", "Device approval status: ${response.deviceApprovalStatus}")
            Log.d("DeviceStatus", "Device approved: ${response.deviceApproved}")

            // Branch order matters: approval needs success and deviceApproved exactly true, with
            // null failing, so a reply with success false and status "pending" still reaches the
            // pending branch.
            return@withContext when {
                response.success && response.deviceApproved == true -> {
                    Log.d("DeviceStatus", "Device is APPROVED")
                    prefs.edit()
                        .putBoolean("session_valid", true)
                        .apply()
                    DeviceStatusResult.Approved
                }
                response.deviceApprovalStatus == "rejected" -> {
                    Log.d("DeviceStatus", "Device is REJECTED, logging out")
                    // clear() removes employee_id as well, so the next check returns NotLoggedIn
                    // before any request is made.
                    authRepository.invalidateSession()
                    prefs.edit().clear().apply()
                    DeviceStatusResult.Rejected(response.message)
                }
                response.deviceApprovalStatus == "pending" -> {
                    Log.d("DeviceStatus", "Device approval PENDING")
                    prefs.edit()
                        .putBoolean("session_valid", false)
                        .apply()
                    DeviceStatusResult.Pending(response.message)
                }
                response.deviceApprovalStatus == "change_requested" -> {
                    Log.d("DeviceStatus", "Device change REQUESTED")
                    prefs.edit()
                        .putBoolean("session_valid", false)
                        .apply()
                    DeviceStatusResult.ChangeRequested(response.message)
                }
                else -> {
                    Log.d("DeviceStatus", "Device not approved or unknown status")
                    prefs.edit()
                        .putBoolean("session_valid", false)
                        .apply()
                    DeviceStatusResult.NotApproved(response.message)
                }
            }
        } catch (e: UnknownHostException) {
            Log.e("DeviceStatus", "Network error: ${e.message}")
            DeviceStatusResult.NetworkError
        } catch (e: SocketTimeoutException) {
            Log.e("DeviceStatus", "Timeout error: ${e.message}")
            DeviceStatusResult.NetworkError
        } catch (e: ConnectException) {
            Log.e("DeviceStatus", "Connection error: ${e.message}")
            DeviceStatusResult.NetworkError
        } catch (e: HttpException) {
            Log.e("DeviceStatus", "HTTP error: ${e.message()}")
            DeviceStatusResult.Error(e.message() ?: "HTTP error")
        } catch (e: IOException) {
            Log.e("DeviceStatus", "IO error: ${e.message}")
            DeviceStatusResult.NetworkError
        } catch (e: Exception) {
            Log.e("DeviceStatus", "Unknown error: ${e.message}")
            DeviceStatusResult.Error(e.message ?: "Unknown error")
        }
    }
}
