package com.mitarex.app.viewmodels

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.mitarex.app.models.DashboardData
import com.mitarex.app.models.EmployeeDutyView
import com.mitarex.app.models.EmployeeLeave
import com.mitarex.app.models.KamgiriData
import com.mitarex.app.models.KamgiriHistory
import com.mitarex.app.models.KamgiriResponse
import com.mitarex.app.models.KamgiriTemplateData
import com.mitarex.app.network.RetrofitClient
import com.mitarex.app.repository.AuthRepository
import com.mitarex.app.repository.DashboardRepository
import com.mitarex.app.utils.BackgroundTimerService
import com.mitarex.app.utils.DutyPointGeofence
import com.mitarex.app.utils.DutyTimerWorker
import com.mitarex.app.utils.GeofenceManager
import com.mitarex.app.utils.LocationServiceManager
import com.mitarex.app.utils.ShiftEndForegroundService
import com.mitarex.app.utils.ShiftEndScheduler
import com.mitarex.app.utils.TimerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Holds the dashboard, leave, duty-timer, location and Kamgiri state for one screen. setContext
 * must run first, because the timer, geofence and restore paths return early while context is
 * null.
 */
class DashboardViewModel(
    private val authRepository: AuthRepository,
    private val dashboardRepository: DashboardRepository
) : ViewModel() {

    // Context storage
    private var context: Context? = null

    /**
     * Besides storing the context, this seeds timerSessionActive from TimerManager's saved state,
     * so the UI shows an existing session before checkAndRestoreTimer runs.
     */
    fun setContext(ctx: Context) {
        this.context = ctx
        // Initialize TimerManager when context is set
        timerManager = TimerManager.getInstance(ctx)
        // Read without clearing, so a countdown that ran out while the app was away is still
        // there for checkAndRestoreTimer to check out.
        _timerSessionActive.value = (timerManager?.getTimerEndTime() ?: 0L) > System.currentTimeMillis()
    }

    internal val _dashboardData = MutableStateFlow<DashboardData?>(null)
    val dashboardData: StateFlow<DashboardData?> = _dashboardData.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _currentPage = MutableStateFlow(1)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()

    private val _isLocationLoading = MutableStateFlow(false)
    val isLocationLoading: StateFlow<Boolean> = _isLocationLoading.asStateFlow()

    // Search and filter state
    private var currentSearchQuery: String? = null
    private var currentDateFilter: String? = null

    // Timer state
    internal val _isTimerRunning = MutableStateFlow(false)
    val isTimerRunning: StateFlow<Boolean> = _isTimerRunning.asStateFlow()

    internal val _timerRemainingSeconds = MutableStateFlow(0)
    val timerRemainingSeconds: StateFlow<Int> = _timerRemainingSeconds.asStateFlow()

    private val _timerType = MutableStateFlow<String?>(null)
    val timerType: StateFlow<String?> = _timerType.asStateFlow()

    internal val _timerSessionActive = MutableStateFlow(false)
    val timerSessionActive: StateFlow<Boolean> = _timerSessionActive.asStateFlow()

    // Kamgiri related states
    private val _kamgiriResponse = MutableStateFlow<KamgiriResponse?>(null)
    val kamgiriResponse: StateFlow<KamgiriResponse?> = _kamgiriResponse.asStateFlow()

    private val _templateDataMap = MutableStateFlow<Map<Int, KamgiriData>>(emptyMap())
    val templateDataMap: StateFlow<Map<Int, KamgiriData>> = _templateDataMap.asStateFlow()

    private val _kamgiriLoading = MutableStateFlow(false)
    val kamgiriLoading: StateFlow<Boolean> = _kamgiriLoading.asStateFlow()

    private val _kamgiriError = MutableStateFlow<String?>(null)
    val kamgiriError: StateFlow<String?> = _kamgiriError.asStateFlow()

    private val _pendingCheckout = MutableStateFlow(false)
    val pendingCheckout: StateFlow<Boolean> = _pendingCheckout.asStateFlow()

    private val _kamgiriDataLoaded = MutableStateFlow(false)
    val kamgiriDataLoaded: StateFlow<Boolean> = _kamgiriDataLoaded.asStateFlow()

    private val _kamgiriHistoryCache = MutableStateFlow<List<KamgiriHistory>?>(null)
    val kamgiriHistoryCache: StateFlow<List<KamgiriHistory>?> = _kamgiriHistoryCache.asStateFlow()

    // Leave management
    private val _employeeLeave = MutableStateFlow<EmployeeLeave?>(null)
    val employeeLeave: StateFlow<EmployeeLeave?> = _employeeLeave.asStateFlow()

    private val _isLoadingLeave = MutableStateFlow(false)
    val isLoadingLeave: StateFlow<Boolean> = _isLoadingLeave.asStateFlow()

    private var geofenceManager: GeofenceManager? = null
    internal var timerStarted = false
    internal var timerRestored = false // Track if timer has been restored
    private var onTimerTimeoutCallback: (() -> Unit)? = null

    // TimerManager for tracking timer state
    private var timerManager: TimerManager? = null

    // Counts dashboard loads, so an older answer arriving last is dropped
    private var dashboardLoads = 0

    internal var fusedLocationClient: FusedLocationProviderClient? = null
    internal var locationCallback: LocationCallback? = null

    /**
     * This runs in its own coroutine, so callers return before the data arrives. The current page,
     * search query and date filter are read when the request is made. Loads may overlap; only the
     * newest one's answer and end reach the state.
     */
    fun loadDashboardData() {
        val load = ++dashboardLoads
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            val employee = authRepository.getCurrentEmployee()
            if (employee == null) {
                _error.value = "Employee not logged in"
                _isLoading.value = false
                return@launch
            }

            try {
                val data = dashboardRepository.getDashboardData(
                    employeeId = employee.id.toString(),
                    page = _currentPage.value,
                    search = currentSearchQuery,
                    date = currentDateFilter
                )
                if (load == dashboardLoads) _dashboardData.value = data
            } catch (e: Exception) {
                if (load != dashboardLoads) return@launch
                // Show device approval pending message if applicable
                val errorMessage = e.message ?: "Failed to load dashboard data"
                // Approval-pending failures are detected by substring in the exception message.
                // The dashboard is cleared so no earlier data stays on screen under that message.
                // Any other message is shown as is and keeps the previous data.
                when {
                    errorMessage.contains("Device not approved") ||
                            errorMessage.contains("requires_approval") ||
                            errorMessage.contains("pending approval") -> {
                        _error.value = "⏳ Your device approval is pending. Please wait for admin approval."
                        _dashboardData.value = null
                    }
                    else -> {
                        _error.value = errorMessage
                    }
                }
            } finally {
                if (load == dashboardLoads) _isLoading.value = false
            }
        }
    }

    // Get employee leave status
    suspend fun getEmployeeLeave(context: Context, employeeId: Int): EmployeeLeave? {
        val employee = authRepository.getCurrentEmployee()
        if (employee == null) {
            _error.value = "Employee not logged in"
            return null
        }

        _isLoadingLeave.value = true

        return try {
            val leave = dashboardRepository.getEmployeeLeave(employeeId.toString())

            if (leave != null) {
                // This uses the same "yyyy-MM-dd" layout as the leave dates, so plain string
                // comparison follows calendar order and both ends of the range count as leave
                // days.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

                // Check if current date is between leave dates
                val isOnLeave = today >= leave.leaveDateFrom && today <= leave.leaveDateTo

                // Only a leave that covers today is kept, so isEmployeeOnLeave and the check-in
                // and hold guards see a leave only while it is current.
                if (isOnLeave) {
                    _employeeLeave.value = leave
                    Log.d("DashboardVM", "✅ Employee on leave: ${leave.leaveType}")
                    leave
                } else {
                    Log.d("DashboardVM", "✅ Leave period ended")
                    _employeeLeave.value = null
                    null
                }
            } else {
                _employeeLeave.value = null
                null
            }

        } catch (e: Exception) {
            Log.e("DashboardVM", "❌ Error fetching leave: ${e.message}")
            _error.value = e.message ?: "Failed to load leave data"
            null
        } finally {
            _isLoadingLeave.value = false
        }
    }

    // Refresh leave status
    fun refreshLeaveStatus() {
        // This does nothing if no employee is logged in or setContext has not run yet.
        viewModelScope.launch {
            val employee = authRepository.getCurrentEmployee()
            employee?.let {
                context?.let { ctx ->
                    getEmployeeLeave(ctx, it.id)
                }
            }
        }
    }

    // Check if on leave
    fun isEmployeeOnLeave(): Boolean {
        return _employeeLeave.value != null
    }

    // Get leave info
    fun getEmployeeLeaveInfo(): EmployeeLeave? {
        return _employeeLeave.value
    }

    // Timer restoration
    fun checkAndRestoreTimer() {
        // Skip if the timer was already restored
        if (timerRestored) {
            Log.d("DashboardVM", "⚠️ Timer already restored, skipping")
            return
        }

        if (timerManager == null) {
            val ctx = context ?: return
            timerManager = TimerManager.getInstance(ctx)
        }

        Log.d("DashboardVM", "🔍 Checking timer state...")

        // A stored end time means a countdown was started and not stopped, whether or not it
        // has run out; getRemainingSeconds tells the two apart.
        val isActive = (timerManager?.getTimerEndTime() ?: 0L) > 0L
        _timerSessionActive.value = isActive

        if (isActive) {
            val remaining = timerManager?.getRemainingSeconds() ?: 0L
            val endTime = timerManager?.getTimerEndTime() ?: 0L
            // If nothing is stored, the type defaults to "location" and the employee id to -1. An
            // id of -1 never matches a logged-in employee, so the service is not reattached.
            val type = timerManager?.getTimerType() ?: "location"
            val savedEmployeeId = timerManager?.getEmployeeId() ?: -1

            Log.d("DashboardVM", "🔄 Restoring timer: remaining=${remaining}s, endTime=$endTime")

            // The UI state is restored before the employee check, so the countdown shows even when
            // the saved timer belongs to another employee.
            if (remaining > 0) {
                _isTimerRunning.value = true
                _timerRemainingSeconds.value = remaining.toInt()
                _timerType.value = type
                _timerSessionActive.value = true
                timerStarted = true
                timerRestored = true // Mark as restored

                context?.let { ctx ->
                    val currentEmployee = authRepository.getCurrentEmployee()

                    // The service and its timeout callback are hooked up only for the employee who
                    // started the timer.
                    if (currentEmployee != null && savedEmployeeId == currentEmployee.id) {
                        Log.d("DashboardVM", "✅ Timer restored with ${remaining}s remaining")

                        // Check if service is already running
                        if (!BackgroundTimerService.isServiceRunning(ctx)) {
                            Log.d("DashboardVM", "🔄 Service not running, starting...")
                            BackgroundTimerService.startTimerService(ctx) {
                                viewModelScope.launch {
                                    TimerExpiryCheckout(this@DashboardViewModel, ctx)()
                                }
                            }
                        } else {
                            Log.d("DashboardVM", "✅ Service already running, no need to restart")
                            // Service already running - just set timeout callback
                            BackgroundTimerService.getInstance()?.setOnTimeoutCallback {
                                viewModelScope.launch {
                                    TimerExpiryCheckout(this@DashboardViewModel, ctx)()
                                }
                            }
                        }
                    }
                }
            } else {
                // The deadline passed while the app was away. The stored timer is stopped first so
                // a later restore does not fire again, and then an automatic check-out is sent.
                Log.d("DashboardVM", "⏰ Timer expired - Auto checkout")
                timerManager?.stopTimer()
                _isTimerRunning.value = false
                _timerRemainingSeconds.value = 0
                _timerSessionActive.value = false
                timerStarted = false
                timerRestored = false

                viewModelScope.launch {
                    context?.let { ctx ->
                        autoCheckOut(ctx)
                    }
                }
            }
        } else {
            Log.d("DashboardVM", "No timer running or timer expired")
            _timerSessionActive.value = false
            timerStarted = false
            _isTimerRunning.value = false
            _timerRemainingSeconds.value = 0
            // Set here as well, so later calls skip the check even though no timer was found.
            timerRestored = true // Mark as restored even if no timer
        }
    }

    @Deprecated("Use checkAndRestoreTimer() instead")
    fun restoreTimerFromWorkManager() {
        Log.d("DashboardVM", "⚠️ restoreTimerFromWorkManager() is deprecated")
    }

    @Deprecated("Use checkAndRestoreTimer() instead")
    fun restoreTimerFromPersistentStorage() {
        Log.d("DashboardVM", "⚠️ restoreTimerFromPersistentStorage() is deprecated")
    }

    /**
     * Returns silently when there is no context or the duty point has no coordinates. A missing id
     * becomes 0, a missing name becomes "Duty Point", and a missing radius becomes 100.
     */
    fun setupGeofence(dutyPoint: EmployeeDutyView, onExitTimeout: () -> Unit) {
        val ctx = context ?: return
        val lat = dutyPoint.latitude
        val lng = dutyPoint.longitude

        if (lat == null || lng == null) {
            return
        }

        val geofenceData = DutyPointGeofence(
            id = dutyPoint.dutyPointId ?: 0,
            pointName = dutyPoint.pointName ?: "Duty Point",
            latitude = lat,
            longitude = lng,
            radius = (dutyPoint.geofenceRadius ?: 100).toFloat()
        )

        geofenceManager = GeofenceManager(ctx)
        geofenceManager?.setupGeofence(geofenceData, onExitTimeout)

        viewModelScope.launch {
            geofenceManager?.isInsideGeofence?.collect(GeofenceStateCollector(this@DashboardViewModel, onExitTimeout))
        }
    }

    fun removeGeofence() {
        geofenceManager?.removeGeofences()
        geofenceManager = null
    }

    // Start background timer
    fun startBackgroundTimer(
        remainingSeconds: Int = 900,
        type: String = "location",
        onTimeout: () -> Unit
    ) {
        val ctx = context ?: return
        val employee = authRepository.getCurrentEmployee() ?: return

        // Check if on hold or on leave
        val isOnHold = _dashboardData.value?.holdDutyStatus?.isOnHold == true
        val isOnLeave = isEmployeeOnLeave()

        if (isOnHold || isOnLeave) {
            Log.d("DashboardVM", "⚠️ Cannot start timer - on hold or on leave")
            return
        }

        // Check if timer already started
        if (timerStarted) {
            Log.d("DashboardVM", "⚠️ Timer already started")
            return
        }

        // Check if timer already running in TimerManager
        if (timerManager?.isTimerRunning() == true) {
            Log.d("DashboardVM", "⚠️ Timer already running in TimerManager")
            return
        }

        // UI state is set before the three mechanisms start: TimerManager persistence, the
        // DutyTimerWorker job and the BackgroundTimerService countdown.
        onTimerTimeoutCallback = onTimeout
        _isTimerRunning.value = true
        _timerRemainingSeconds.value = remainingSeconds
        _timerType.value = type
        _timerSessionActive.value = true
        timerStarted = true

        // Start TimerManager timer
        timerManager?.startTimer(
            employeeId = employee.id,
            buckleNo = employee.buckleNo ?: "",
            timerType = type,
            totalDuration = remainingSeconds
        )

        // Start WorkManager
        DutyTimerWorker.startTimer(ctx, remainingSeconds, employee.id, type)

        // Start Background Service
        BackgroundTimerService.startTimer(ctx, remainingSeconds, employee.id, type, onTimeout)
    }

    /**
     * Returns before touching any state when context is null. Callers that must clear the UI flags
     * in that case reset them themselves.
     */
    fun stopBackgroundTimer() {
        val ctx = context ?: return

        _isTimerRunning.value = false
        _timerRemainingSeconds.value = 0
        _timerType.value = null
        _timerSessionActive.value = false
        timerStarted = false

        // Stop TimerManager timer
        timerManager?.stopTimer()

        // Stop Background Service
        BackgroundTimerService.stopTimerService(ctx)
    }

    fun updateTimerRemaining(remainingSeconds: Int) {
        _timerRemainingSeconds.value = remainingSeconds
    }

    fun isTimerActive(): Boolean = _isTimerRunning.value

    fun getTimerRemainingSeconds(): Int = _timerRemainingSeconds.value

    fun getTimerType(): String? = _timerType.value

    fun isTimerSessionActive(): Boolean = _timerSessionActive.value

    /**
     * Either GPS or network location counts as enabled. A provider lookup that throws counts as
     * disabled.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Coarse permission alone is enough to pass, so locations may be low accuracy and be rejected
     * by isLocationValid.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The whole lookup is capped at 15 seconds. When the cap is hit the result is null and no
     * error message is set. The finally block still clears the loading flag, because cancellation
     * runs finally.
     */
    suspend fun getCurrentLocation(context: Context): Location? {
        return withTimeoutOrNull(15000) {
            try {
                _isLocationLoading.value = true

                if (!hasLocationPermission(context)) {
                    _error.value = "Location permission not granted."
                    return@withTimeoutOrNull null
                }

                if (!isLocationEnabled(context)) {
                    _error.value = "Please enable GPS/Location service."
                    return@withTimeoutOrNull null
                }

                if (fusedLocationClient == null) {
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
                }

                // A cached fix is tried first to avoid waiting for a fresh one. Any fix is used
                // only if it passes isLocationValid.
                val lastLocation = try {
                    fusedLocationClient?.lastLocation?.await()
                } catch (e: SecurityException) {
                    null
                }

                if (lastLocation != null && isLocationValid(lastLocation)) {
                    return@withTimeoutOrNull lastLocation
                }

                val freshLocation = requestCurrentLocation()
                if (freshLocation != null && isLocationValid(freshLocation)) {
                    return@withTimeoutOrNull freshLocation
                }

                _error.value = "Unable to get accurate location."
                null
            } catch (e: SecurityException) {
                _error.value = "Location permission required."
                null
            } catch (e: CancellationException) {
                // The cap or a cancelled scope, which stays silent and is passed on.
                throw e
            } catch (e: Exception) {
                _error.value = "Location error: ${e.message}"
                null
            } finally {
                _isLocationLoading.value = false
            }
        }
    }

    /**
     * A fix with a coordinate of exactly 0.0 is treated as unset. Accuracy is the radius in
     * metres, so 499.9 passes and 500 is rejected.
     */
    private fun isLocationValid(location: Location): Boolean {
        return location.latitude != 0.0 &&
                location.longitude != 0.0 &&
                location.accuracy < 500
    }

    /**
     * Gets one fresh fix by starting location updates and removing them after the first result. It
     * gives null after 10 seconds with no result. An invalid fix or lost availability fails with
     * an exception, which getCurrentLocation turns into a "Location error" message.
     */
    private suspend fun requestCurrentLocation(): Location? {
        return suspendCancellableCoroutine { continuation ->
            try {
                val locationRequest = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    10000
                ).apply {
                    // A 10-second interval with a 5-second minimum. With the 10-second give-up
                    // below, at most one or two fixes arrive.
                    setMinUpdateIntervalMillis(5000)
                    setMaxUpdateDelayMillis(2000)
                    setWaitForAccurateLocation(true)
                }.build()

                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult) {
                        val location = locationResult.lastLocation
                        if (location != null && isLocationValid(location)) {
                            // The isActive checks matter because the result, availability and
                            // give-up paths can each try to finish the same continuation, and only
                            // the first may do so.
                            if (continuation.isActive) {
                                continuation.resume(location)
                            }
                        } else {
                            if (continuation.isActive) {
                                continuation.resumeWithException(Exception("Invalid location received"))
                            }
                        }
                        try {
                            fusedLocationClient?.removeLocationUpdates(locationCallback!!)
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }

                    override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                        if (!locationAvailability.isLocationAvailable) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(Exception("Location not available"))
                            }
                            try {
                                fusedLocationClient?.removeLocationUpdates(locationCallback!!)
                            } catch (e: Exception) {
                                // Ignore
                            }
                        }
                    }
                }

                try {
                    // Callbacks are delivered on the main looper.
                    fusedLocationClient?.requestLocationUpdates(
                        locationRequest,
                        locationCallback!!,
                        Looper.getMainLooper()
                    )
                } catch (e: SecurityException) {
                    // This reaches getCurrentLocation's SecurityException handler, which reports
                    // that permission is required.
                    continuation.resumeWithException(e)
                }

                // Give up on the request if no location arrives in time
                viewModelScope.launch {
                    delay(10000)
                    if (continuation.isActive) {
                        try {
                            fusedLocationClient?.removeLocationUpdates(locationCallback!!)
                        } catch (e: Exception) {
                            // Ignore
                        }
                        continuation.resume(null)
                    }
                }

                // When getCurrentLocation's 15-second cap cancels this call, the pending updates
                // are removed here.
                continuation.invokeOnCancellation {
                    try {
                        fusedLocationClient?.removeLocationUpdates(locationCallback!!)
                    } catch (e: Exception) {
                        // Ignore
                    }
                }

            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * The order is: login, then approved leave, then a required valid location, then the server
     * call. A location error already set by getCurrentLocation is kept rather than replaced with
     * the generic one.
     */
    suspend fun checkIn(context: Context): Boolean {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _error.value = "Employee not logged in"
            return false
        }

        if (_employeeLeave.value != null) {
            _error.value = "❌ You are on approved leave. Cannot check in."
            return false
        }

        val location = getCurrentLocation(context) ?: run {
            if (_error.value == null) {
                _error.value = "Unable to get location."
            }
            return false
        }

        _isLoading.value = true
        return try {
            val deviceName = "Android: ${Build.MODEL} (${Build.VERSION.RELEASE})"
            val success = dashboardRepository.checkIn(
                employeeId = employee.id.toString(),
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy,
                deviceInfo = deviceName
            )
            if (success) {
                loadDashboardData()
            }
            success
        } catch (e: Exception) {
            _error.value = e.message ?: "Check-in failed"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Check-out is blocked only when loaded Kamgiri templates exist and are not all submitted. If
     * Kamgiri data was never loaded, check-out proceeds. pendingCheckout lets the UI send the user
     * to the templates.
     */
    suspend fun checkOut(context: Context): Boolean {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _error.value = "Employee not logged in"
            return false
        }

        val response = _kamgiriResponse.value
        val hasTemplates = response != null && response.templates.isNotEmpty()
        val allSubmitted = response?.allSubmitted ?: false

        if (hasTemplates && !allSubmitted) {
            _pendingCheckout.value = true
            _error.value = "Please submit all Kamgiri templates before checkout"
            return false
        }

        // Unlike check-in, a missing location does not stop check-out. Null coordinates are sent
        // instead.
        val location = getCurrentLocation(context)
        if (location == null) {
            Log.w("DashboardVM", "Check-out without location")
        }

        _isLoading.value = true
        return try {
            val deviceName = "Android: ${Build.MODEL} (${Build.VERSION.RELEASE})"
            val success = dashboardRepository.checkOut(
                employeeId = employee.id.toString(),
                latitude = location?.latitude,
                longitude = location?.longitude,
                accuracy = location?.accuracy,
                deviceInfo = deviceName,
                isAutoCheckout = false
            )
            // After success, the timer, geofence, shift-end schedule and shift-end service are
            // torn down before the dashboard and leave status reload.
            if (success) {
                stopBackgroundTimer()
                removeGeofence()
                _pendingCheckout.value = false
                timerStarted = false // Reset timer started flag
                ShiftEndScheduler.cancelShiftEndScheduled(context)
                stopShiftEndForegroundService(context)
                loadDashboardData()
                refreshLeaveStatus()
            }
            success
        } catch (e: Exception) {
            _error.value = e.message ?: "Check-out failed"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Used when the duty timer expires. It skips the Kamgiri check so a timeout can always end the
     * shift.
     */
    suspend fun autoCheckOut(context: Context): Boolean {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _error.value = "Employee not logged in"
            return false
        }

        val location = getCurrentLocation(context)
        if (location == null) {
            Log.w("DashboardVM", "Auto check-out without location")
        }

        _isLoading.value = true
        return try {
            val deviceName = "Android: ${Build.MODEL} (${Build.VERSION.RELEASE})"
            val success = dashboardRepository.checkOut(
                employeeId = employee.id.toString(),
                latitude = location?.latitude,
                longitude = location?.longitude,
                accuracy = location?.accuracy,
                deviceInfo = deviceName,
                isAutoCheckout = true
            )
            if (success) {
                stopBackgroundTimer()
                removeGeofence()
                _pendingCheckout.value = false
                timerStarted = false // Reset timer started flag
                ShiftEndScheduler.cancelShiftEndScheduled(context)
                stopShiftEndForegroundService(context)
                loadDashboardData()
                refreshLeaveStatus()
            }
            success
        } catch (e: Exception) {
            _error.value = e.message ?: "Auto check-out failed"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Checks out the given employeeId, not the logged-in employee. Failures are only logged:
     * _error and _isLoading are not changed. The timer flags are reset here as well, because
     * stopBackgroundTimer returns early when no context was set.
     */
    suspend fun autoCheckOutWithShiftEnd(context: Context, employeeId: Int, isAutoCheckout: Boolean): Boolean {
        return try {
            Log.d("DashboardVM", "⏰ Auto-checkout at shift end triggered for employee: $employeeId")

            val location = try {
                getCurrentLocation(context)
            } catch (e: Exception) {
                Log.w("DashboardVM", "Could not get location: ${e.message}")
                null
            }

            val success = dashboardRepository.checkOut(
                employeeId = employeeId.toString(),
                latitude = location?.latitude,
                longitude = location?.longitude,
                accuracy = location?.accuracy,
                deviceInfo = "Android: ${Build.MODEL} - Shift End Auto",
                isAutoCheckout = true
            )

            if (success) {
                Log.d("DashboardVM", "✅ Auto-checkout at shift end completed")
                stopBackgroundTimer()
                removeGeofence()
                _pendingCheckout.value = false
                timerStarted = false
                _isTimerRunning.value = false
                _timerRemainingSeconds.value = 0
                _timerSessionActive.value = false

                ShiftEndScheduler.cancelShiftEndScheduled(context)
                stopShiftEndForegroundService(context)
                loadDashboardData()
                refreshLeaveStatus()

                // A notification failure is logged only and does not change the successful result.
                try {
                    val locationServiceManager = LocationServiceManager(context)
                    locationServiceManager.showAutoCheckoutNotification()
                } catch (e: Exception) {
                    Log.w("DashboardVM", "Could not show notification: ${e.message}")
                }

                return true
            } else {
                Log.e("DashboardVM", "❌ Auto-checkout at shift end failed")
                return false
            }
        } catch (e: Exception) {
            Log.e("DashboardVM", "❌ Auto-checkout error: ${e.message}")
            false
        }
    }

    // Hold duty with a reason
    suspend fun holdDuty(context: Context, reason: String): Boolean {
        // This needs a login, no current leave, a reason and a valid location. Unlike check-out,
        // the geofence stays in place after a hold.
        val employee = authRepository.getCurrentEmployee() ?: run {
            _error.value = "Employee not logged in"
            return false
        }

        if (_employeeLeave.value != null) {
            _error.value = "❌ You are on approved leave. Cannot hold duty."
            return false
        }

        // Validate reason length
        if (reason.isBlank() || reason.length < 3) {
            _error.value = "Please provide a valid reason (minimum 3 characters)"
            return false
        }

        val location = getCurrentLocation(context) ?: run {
            if (_error.value == null) {
                _error.value = "Unable to get location."
            }
            return false
        }

        _isLoading.value = true
        return try {
            val deviceName = "Android: ${Build.MODEL} (${Build.VERSION.RELEASE})"
            val success = dashboardRepository.holdDuty(
                employeeId = employee.id.toString(),
                action = "hold",
                reason = reason,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy,
                deviceInfo = deviceName
            )

            if (success) {
                stopBackgroundTimer()
                ShiftEndScheduler.cancelShiftEndScheduled(context)
                stopShiftEndForegroundService(context)
                loadDashboardData()
                refreshLeaveStatus()
            }
            success
        } catch (e: Exception) {
            _error.value = e.message ?: "Hold Duty failed"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Location is optional here and the reason is sent empty. The duty timer is not restarted by a
     * resume.
     */
    suspend fun resumeDuty(context: Context): Boolean {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _error.value = "Employee not logged in"
            return false
        }

        val location = getCurrentLocation(context)
        if (location == null) {
            Log.w("DashboardVM", "Resume duty without location")
        }

        _isLoading.value = true
        return try {
            val deviceName = "Android: ${Build.MODEL} (${Build.VERSION.RELEASE})"
            val success = dashboardRepository.holdDuty(
                employeeId = employee.id.toString(),
                action = "resume",
                reason = "",
                latitude = location?.latitude,
                longitude = location?.longitude,
                accuracy = location?.accuracy,
                deviceInfo = deviceName
            )

            if (success) {
                loadDashboardData()
                refreshLeaveStatus()
            }
            success
        } catch (e: Exception) {
            _error.value = e.message ?: "Resume Duty failed"
            false
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * The loaded flag is cleared first. A null response therefore leaves it false while keeping
     * the previous response and template map.
     */
    suspend fun loadKamgiriData(context: Context, date: String? = null): KamgiriResponse? {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _kamgiriError.value = "Employee not logged in"
            return null
        }

        _kamgiriLoading.value = true
        _kamgiriError.value = null
        _kamgiriDataLoaded.value = false

        val selectedDate = date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        return try {
            val response = dashboardRepository.getKamgiriData(employee.id.toString(), selectedDate)

            if (response != null) {
                _kamgiriResponse.value = response
                _kamgiriDataLoaded.value = true

                val dataMap = mutableMapOf<Int, KamgiriData>()
                // Each template gets its submitted rows, or a blank grid of rowsCount by column
                // count. For example, 3 rows and 4 columns give 3 lists of 4 empty strings.
                response.templates.forEach { template ->
                    val rows = if (template.submission?.data?.rows?.isNotEmpty() == true) {
                        template.submission.data.rows
                    } else {
                        List(template.rowsCount) { List(template.columns.size) { "" } }
                    }
                    dataMap[template.templateId] = KamgiriData(rows, emptyList())
                }
                _templateDataMap.value = dataMap
                response
            } else {
                null
            }
        } catch (e: Exception) {
            _kamgiriError.value = e.message ?: "Failed to load Kamgiri data"
            null
        } finally {
            _kamgiriLoading.value = false
        }
    }

    /**
     * This is a read-only lookup that leaves the Kamgiri state unchanged. Errors give an empty
     * list.
     */
    suspend fun getTemplatesForDate(context: Context, date: String): List<KamgiriTemplateData> {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _kamgiriError.value = "Employee not logged in"
            return emptyList()
        }

        return try {
            val response = dashboardRepository.getKamgiriData(employee.id.toString(), date)
            response?.templates ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun saveKamgiriData(
        context: Context,
        templateId: Int,
        data: KamgiriData,
        date: String? = null
    ): Boolean {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _kamgiriError.value = "Employee not logged in"
            return false
        }

        _kamgiriLoading.value = true
        _kamgiriError.value = null

        val selectedDate = date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        return try {
            val success = dashboardRepository.saveKamgiri(
                employeeId = employee.id.toString(),
                templateId = templateId,
                data = data,
                date = selectedDate
            )
            // The map is updated locally first, then loadKamgiriData replaces it with the server's
            // view of the same date.
            if (success) {
                val currentMap = _templateDataMap.value.toMutableMap()
                currentMap[templateId] = data
                _templateDataMap.value = currentMap
                loadKamgiriData(context, selectedDate)
                loadDashboardData()

                // This is cleared after any successful save, even if other templates are still
                // unsubmitted. checkOut checks allSubmitted again on the next attempt.
                if (_pendingCheckout.value) {
                    _pendingCheckout.value = false
                }
            }
            success
        } catch (e: Exception) {
            _kamgiriError.value = e.message ?: "Failed to save Kamgiri"
            false
        } finally {
            _kamgiriLoading.value = false
        }
    }

    fun getTemplateData(templateId: Int): KamgiriData? {
        return _templateDataMap.value[templateId]
    }

    suspend fun getKamgiriHistory(context: Context): List<KamgiriHistory>? {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _kamgiriError.value = "Employee not logged in"
            return null
        }

        return try {
            // Replaces the whole cache with at most 100 entries.
            val history = dashboardRepository.getKamgiriHistory(employee.id.toString(), limit = 100)
            _kamgiriHistoryCache.value = history
            history
        } catch (e: Exception) {
            _kamgiriError.value = e.message ?: "Failed to load Kamgiri history"
            null
        }
    }

    suspend fun getKamgiriSubmission(context: Context, date: String): KamgiriHistory? {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _kamgiriError.value = "Employee not logged in"
            return null
        }

        return try {
            val history = dashboardRepository.getKamgiriSubmissionByDate(employee.id.toString(), date)

            if (history != null) {
                // Upserts by date: an entry with the same date is replaced, otherwise the result
                // is appended.
                val currentCache = _kamgiriHistoryCache.value?.toMutableList() ?: mutableListOf()
                val index = currentCache.indexOfFirst { it.date == date }
                if (index >= 0) {
                    currentCache[index] = history
                } else {
                    currentCache.add(history)
                }
                _kamgiriHistoryCache.value = currentCache
            }

            history
        } catch (e: Exception) {
            _kamgiriError.value = e.message ?: "Failed to load Kamgiri submission"
            null
        }
    }

    /**
     * Returns true only if a submission exists for the date. The dashboard reloads in both cases
     * unless the lookup throws.
     */
    suspend fun refreshUnlockStatus(context: Context, date: String): Boolean {
        val employee = authRepository.getCurrentEmployee() ?: return false

        return try {
            val submission = dashboardRepository.getKamgiriSubmissionByDate(employee.id.toString(), date)
            if (submission != null) {
                val currentCache = _kamgiriHistoryCache.value?.toMutableList() ?: mutableListOf()
                val index = currentCache.indexOfFirst { it.date == date }
                if (index >= 0) {
                    currentCache[index] = submission
                } else {
                    currentCache.add(submission)
                }
                _kamgiriHistoryCache.value = currentCache
            }
            loadDashboardData()
            submission != null
        } catch (e: Exception) {
            false
        }
    }

    suspend fun getCalendarData(context: Context, month: Int, year: Int): Map<String, Any>? {
        val employee = authRepository.getCurrentEmployee() ?: run {
            _error.value = "Employee not logged in"
            return null
        }

        return try {
            dashboardRepository.getCalendarData(employee.id.toString(), month, year)
        } catch (e: Exception) {
            _error.value = e.message ?: "Failed to load calendar data"
            null
        }
    }

    fun startShiftEndForegroundService(
        context: Context,
        employeeId: Int,
        shiftEndTime: String,
        employeeName: String,
        shiftStartTime: String? = null
    ) {
        try {
            val serviceIntent = Intent(context, ShiftEndForegroundService::class.java).apply {
                action = "ACTION_START_SHIFT_END_SERVICE"
                putExtra("employee_id", employeeId)
                putExtra("shift_end_time", shiftEndTime)
                putExtra("shift_start_time", shiftStartTime)
                putExtra("employee_name", employeeName)
            }
            // On Android 8.0 and later, a service started this way has to call startForeground
            // soon after it starts. Start failures are only logged.
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (e: Exception) {
            Log.e("DashboardVM", "Failed to start foreground service: ${e.message}")
        }
    }

    fun stopShiftEndForegroundService(context: Context) {
        try {
            val serviceIntent = Intent(context, ShiftEndForegroundService::class.java).apply {
                action = "ACTION_STOP_SHIFT_END_SERVICE"
            }
            context.stopService(serviceIntent)
        } catch (e: Exception) {
            Log.e("DashboardVM", "Failed to stop foreground service: ${e.message}")
        }
    }

    /**
     * Both calls start their own coroutines, so the two refreshes are not ordered.
     */
    fun forceRefreshDashboard() {
        viewModelScope.launch {
            loadDashboardData()
            refreshLeaveStatus()
        }
    }

    fun clearPendingCheckout() {
        _pendingCheckout.value = false
    }

    fun clearKamgiriError() {
        _kamgiriError.value = null
    }

    fun resetKamgiriState() {
        _kamgiriResponse.value = null
        _kamgiriError.value = null
        _kamgiriLoading.value = false
        _kamgiriDataLoaded.value = false
        _pendingCheckout.value = false
        _templateDataMap.value = emptyMap()
    }

    fun refreshData() {
        loadDashboardData()
        refreshLeaveStatus()
    }

    fun searchHistory(query: String) {
        // A blank query means no search. The page resets to 1 because the result set changes.
        currentSearchQuery = if (query.isNotBlank()) query else null
        _currentPage.value = 1
        loadDashboardData()
    }

    fun filterByDate(date: String) {
        // A blank date clears the date filter. The page resets to 1 for the same reason as the
        // search.
        currentDateFilter = if (date.isNotBlank()) date else null
        _currentPage.value = 1
        loadDashboardData()
    }

    fun clearFilters() {
        currentSearchQuery = null
        currentDateFilter = null
        _currentPage.value = 1
        loadDashboardData()
    }

    suspend fun exportAttendance(
        context: Context,
        format: String,
        startDate: String,
        endDate: String
    ): File? {
        val employee = authRepository.getCurrentEmployee() ?: return null
        return try {
            dashboardRepository.exportAttendance(context, employee.id.toString(), format, startDate, endDate)
        } catch (e: Exception) {
            _error.value = e.message
            null
        }
    }

    fun loadHistoryPage(page: Int) {
        _currentPage.value = page
        loadDashboardData()
    }

    companion object {
        fun provideFactory(authRepository: AuthRepository): Factory {
            return Factory(authRepository)
        }
    }

    /**
     * Each create call builds a new DashboardRepository on RetrofitClient.apiService. Any class
     * that cannot be assigned from DashboardViewModel is rejected.
     */
    class Factory(
        private val authRepository: AuthRepository
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(DashboardViewModel::class.java)) {
                return DashboardViewModel(
                    authRepository,
                    DashboardRepository(RetrofitClient.apiService)
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Removes any location request still pending, so its callback does not run after the ViewModel
     * is gone.
     */
    override fun onCleared() {
        super.onCleared()
        locationCallback?.let {
            try {
                fusedLocationClient?.removeLocationUpdates(it)
            } catch (e: Exception) {
                // Ignore
            }
        }
        fusedLocationClient = null
    }
}
