/*
 * Declares the backend endpoints as Retrofit suspend functions for use from coroutines. Login and
 * device-status calls send form fields and return their model directly, so an HTTP error status
 * throws. The rest post a serialized request object and return Response, so callers check
 * isSuccessful, then success and the nullable data inside ApiResponse. The export call returns the
 * raw body, which the caller must read and close.
 */
package com.mitarex.app.network

import com.mitarex.app.models.DashboardData
import com.mitarex.app.models.EmployeeDutyView
import com.mitarex.app.models.EmployeeLeave
import com.mitarex.app.models.KamgiriHistory
import com.mitarex.app.models.KamgiriResponse
import com.mitarex.app.models.KamgiriSubmission
import com.mitarex.app.models.KamgiriSubmissionDetail

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded
    @POST("check_device_status.php")
    suspend fun checkDeviceStatus(
        @Field("employee_id") employeeId: String,
        @Field("auth_token") authToken: String
    ): DeviceStatusResponse

    @FormUrlEncoded
    @POST("login.php")
    suspend fun login(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String
    ): LoginResponse

    /**
     * Same endpoint as login; when deviceId is null, Retrofit leaves the device_id field out
     * entirely rather than sending an empty value.
     */
    @FormUrlEncoded
    @POST("login.php")
    suspend fun loginWithOptionalDevice(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String? = null
    ): LoginResponse

    /**
     * Posts to login.php again, adding device name, Android version and app version to the three
     * login fields.
     */
    @FormUrlEncoded
    @POST("login.php")
    suspend fun loginWithDetails(
        @Field("mobile") mobile: String,
        @Field("password") password: String,
        @Field("device_id") deviceId: String,
        @Field("device_name") deviceName: String,
        @Field("android_version") androidVersion: String,
        @Field("app_version") appVersion: String
    ): LoginResponse

    @POST("dashboard.php")
    suspend fun getDashboardData(@Body request: DashboardRequest): Response<ApiResponse<DashboardData>>

    @POST("today_duty.php")
    suspend fun getTodayDuty(@Body request: DutyRequest): Response<ApiResponse<EmployeeDutyView>>

    /**
     * Data is an untyped map, so callers must cast its values; with Gson, JSON numbers arrive as
     * Double and nested objects as maps.
     */
    @POST("get_calendar.php")
    suspend fun getCalendarData(@Body request: CalendarRequest): Response<ApiResponse<Map<String, Any>>>

    // attendance 
    @POST("check_in.php")
    suspend fun checkIn(
        @Body checkInRequest: AttendanceActionRequest
    ): Response<ApiResponse<CheckInResponseData>>
    
    @POST("check_out.php")
    suspend fun checkOut(
        @Body checkOutRequest: AttendanceActionRequest
    ): Response<ApiResponse<CheckOutResponseData>>

    // Hold duty
    @POST("hold_duty.php")
    suspend fun holdDuty(
        @Body holdRequest: HoldDutyRequest
    ): Response<ApiResponse<HoldDutyResponseData>>

    
    @POST("attendance_history.php")
    suspend fun getAttendanceHistory(
        @Body request: HistoryRequest
    ): Response<ApiResponse<HistoryResponse>>

    // Export attendance — returns raw bytes
    @POST("attendance_export.php")
    suspend fun exportAttendance(
        @Body request: ExportRequest
    ): Response<ResponseBody>

    /**
     * Reuses CalendarRequest, whose action defaults to "calendar", so that value is sent here
     * unless the caller sets another.
     */
    @POST("get_kamgiri_submissions.php")
    suspend fun getKamgiriSubmissions(
        @Body request: CalendarRequest
    ): Response<ApiResponse<Map<String, Any>>>

    /**
     * kamgiri.php backs four methods; only the body class differs between them, and each method's
     * return type decides which class Gson builds from the reply.
     */
    @POST("kamgiri.php")
    suspend fun getKamgiriSubmissionByDate(
        @Body request: KamgiriSubmissionByDateRequest
    ): Response<ApiResponse<KamgiriSubmissionDetail>>

    // Employee Leave Status
    @POST("get_employee_leave.php")
    suspend fun getEmployeeLeave(
        @Body request: EmployeeLeaveRequest
    ): Response<ApiResponse<EmployeeLeave>>

    // Kamgiri Module
    @POST("kamgiri.php")
    suspend fun getKamgiriData(
        @Body request: KamgiriRequest
    ): Response<ApiResponse<KamgiriResponse>>

    @POST("kamgiri.php")
    suspend fun saveKamgiri(
        @Body request: KamgiriSaveRequest
    ): Response<ApiResponse<KamgiriSubmission>>

    @POST("kamgiri.php")
    suspend fun getKamgiriHistory(
        @Body request: KamgiriHistoryRequest
    ): Response<ApiResponse<List<KamgiriHistory>>>

}
