/*
 * Watches one circular duty-point geofence and turns fifteen minutes spent outside it into an exit
 * callback. setupGeofence registers the region with the geofencing client through a broadcast
 * PendingIntent and marks this instance as active in the companion. Once registration succeeds, it
 * starts high-accuracy location updates that publish the live distance. Transitions reach
 * onGeofenceTransition: an exit records the time and starts a delayed coroutine, and an enter
 * cancels it. removeGeofences undoes the registration, timer and updates; cleanup does the same
 * and then cancels the coroutine scope for good.
 */
package com.mitarex.app.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GeofenceManager(private val context: Context) {

    companion object {
        /**
         * The manager whose geofence is registered, so GeofenceBroadcastReceiver hands each
         * transition to the one holding the duty point and the exit callback.
         */
        @Volatile
        var active: GeofenceManager? = null
    }

    private val geofencingClient: GeofencingClient =
        LocationServices.getGeofencingClient(context)

    /**
     * Starts true, so before any transition the device is reported inside; only an exit transition
     * sets it false and only an enter sets it back.
     */
    private val _isInsideGeofence = MutableStateFlow(true)
    val isInsideGeofence: StateFlow<Boolean> = _isInsideGeofence.asStateFlow()

    /**
     * Metres from the last fix to the duty point; stays 0.0 until the first location result
     * arrives after a successful registration.
     */
    private val _distanceToDutyPoint = MutableStateFlow(0.0)
    val distanceToDutyPoint: StateFlow<Double> = _distanceToDutyPoint.asStateFlow()

    /**
     * Public, but setupGeofence also assigns it, so a later setupGeofence call replaces a callback
     * that was set directly.
     */
    var onGeofenceExit: (() -> Unit)? = null
    private var onGeofenceEnter: (() -> Unit)? = null
    private var currentDutyPoint: DutyPointGeofence? = null
    /**
     * Epoch milliseconds of the latest exit, or 0 while inside; the timer fires the callback only
     * when this is still above 0.
     */
    private var geofenceExitTime: Long = 0
    private var exitTimerJob: Job? = null
    /**
     * IO dispatcher with a SupervisorJob, so one failed timer coroutine does not cancel the scope;
     * once cleanup cancels it, any timer launched later is cancelled at once.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * 900,000 ms is 15 minutes, the span the device must stay outside before onGeofenceExit runs.
     */
    private val EXIT_TIMEOUT_MS = 900_000L
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private var locationCallback: LocationCallback? = null

    fun setupGeofence(
        dutyPoint: DutyPointGeofence,
        onExitTimeout: () -> Unit,
        onEnter: (() -> Unit)? = null
    ) {
        // The point and both callbacks are stored before the permission check, so they stay set
        // even when registration is skipped.
        currentDutyPoint = dutyPoint
        onGeofenceExit = onExitTimeout  // Set callback for exit
        onGeofenceEnter = onEnter       // Set callback for enter

        if (!hasLocationPermission()) {
            Log.e("GeofenceManager", "No location permission")
            return
        }

        // Clears any earlier registration, running exit timer and location updates before the new
        // geofence is added, so this instance holds one geofence and one location callback at a
        // time.
        removeGeofences()
        // Set before the asynchronous add finishes, so an immediate initial-enter transition
        // already finds this instance.
        active = this

        // The request id comes from the duty point id, e.g. id 7 gives "duty_point_7"; the
        // geofence never expires and reports both entering and leaving.
        val geofence = Geofence.Builder()
            .setRequestId("duty_point_${dutyPoint.id}")
            .setCircularRegion(dutyPoint.latitude, dutyPoint.longitude, dutyPoint.radius)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        // INITIAL_TRIGGER_ENTER makes the service report an enter transition right away when the
        // device is already inside the circle at registration.
        val geofencingRequest = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(geofence)
            .build()

        val pendingIntent = getGeofencePendingIntent()

        // addGeofences needs the fine-location grant checked at the call site, so the test in
        // hasLocationPermission is repeated inline here.
        if (ActivityCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                .addOnSuccessListener {
                    Log.d("GeofenceManager", "✅ Geofence added successfully for ${dutyPoint.pointName}")
                    // Distance tracking starts only after the service accepts the geofence; on
                    // failure no updates run and the distance keeps its last value.
                    startLocationUpdates()
                }
                .addOnFailureListener { e ->
                    Log.e("GeofenceManager", "❌ Failed to add geofence: ${e.message}")
                }
        }
    }

    private fun startLocationUpdates() {
        if (!hasLocationPermission()) return

        // Asks for high-accuracy fixes about every 5 s, never more often than every 2 s, with
        // batched delivery held back at most 5 s.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            5000L
        ).apply {
            setMinUpdateIntervalMillis(2000L)
            setMaxUpdateDelayMillis(5000L)
        }.build()

        // Replaces any earlier callback reference; only the one stored here can later be removed
        // by stopLocationUpdates.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    updateDistanceToDutyPoint(location)
                }
            }
        }

        try {
            // Results are delivered on the main looper, so updateDistanceToDutyPoint writes the
            // StateFlow from the main thread.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Log.e("GeofenceManager", "Security error starting location updates: ${e.message}")
        }
    }

    private fun stopLocationUpdates() {
        try {
            locationCallback?.let {
                fusedLocationClient.removeLocationUpdates(it)
            }
            // Cleared so that a second stop, or a removal before any start, makes no call to the
            // client.
            locationCallback = null
        } catch (e: Exception) {
            Log.e("GeofenceManager", "Error stopping location updates: ${e.message}")
        }
    }

    private fun updateDistanceToDutyPoint(location: Location) {
        // Fixes that arrive while no duty point is set are dropped.
        val dutyPoint = currentDutyPoint ?: return

        // distanceBetween writes the distance in metres into the first slot; a one-element array
        // is enough when bearings are not wanted.
        val results = FloatArray(1)
        Location.distanceBetween(
            location.latitude,
            location.longitude,
            dutyPoint.latitude,
            dutyPoint.longitude,
            results
        )

        _distanceToDutyPoint.value = results[0].toDouble()
        Log.d("GeofenceManager", "📍 Distance to duty point: ${results[0]}m")
    }

    fun removeGeofences() {
        try {
            // Removal by an equal PendingIntent removes every geofence registered with it, not
            // only the current request id.
            geofencingClient.removeGeofences(getGeofencePendingIntent())
            // If another manager registered later, it keeps the active slot; only this instance
            // clears itself.
            if (active === this) active = null
            cancelExitTimer()
            stopLocationUpdates()
            Log.d("GeofenceManager", "Geofences removed")
        } catch (e: Exception) {
            Log.e("GeofenceManager", "Error removing geofences: ${e.message}")
        }
    }

    // Handle both Enter and Exit transitions
    fun onGeofenceTransition(transitionType: Int, geofenceId: String) {
        // Transition types other than enter and exit are ignored.
        when (transitionType) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> {
                Log.d("GeofenceManager", "🟢 Entered geofence: $geofenceId")
                _isInsideGeofence.value = true
                // Resetting to 0 also blocks a timer whose cancellation comes too late, because
                // the timer checks this value after its delay.
                geofenceExitTime = 0
                cancelExitTimer()

                // Call the onGeofenceEnter callback if set
                onGeofenceEnter?.invoke()

                Log.d("GeofenceManager", "✅ Timer cancelled - employee returned to geofence")
            }
            Geofence.GEOFENCE_TRANSITION_EXIT -> {
                Log.d("GeofenceManager", "🔴 Exited geofence: $geofenceId")
                _isInsideGeofence.value = false
                // Each exit restarts the timer from now, so a second exit without an enter pushes
                // the deadline 15 minutes further.
                geofenceExitTime = System.currentTimeMillis()
                startGeofenceExitTimer()
            }
        }
    }

    private fun startGeofenceExitTimer() {
        // Cancelling first keeps at most one pending timer per instance.
        cancelExitTimer()
        Log.d("GeofenceManager", "⏱️ Starting 15-minute exit timer")

        exitTimerJob = scope.launch {
            delay(EXIT_TIMEOUT_MS)
            // Rechecks state after the wait: an enter in the meantime sets inside to true and the
            // exit time to 0, and either change blocks the callback.
            if (!_isInsideGeofence.value && geofenceExitTime > 0) {
                Log.d("GeofenceManager", "⏰ 15 minutes elapsed - triggering auto check-out")
                // The callback runs on the main dispatcher rather than on the IO thread that
                // waited.
                withContext(Dispatchers.Main) {
                    onGeofenceExit?.invoke()
                }
            }
        }
    }

    private fun cancelExitTimer() {
        exitTimerJob?.cancel()
        exitTimerJob = null
        Log.d("GeofenceManager", "⏹️ Exit timer cancelled")
    }

    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    private fun getGeofencePendingIntent(): PendingIntent {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        // The same context, request code 0 and intent yield the same PendingIntent, which lets
        // removeGeofences match the one passed to addGeofences. It must be mutable: the location
        // service fills the transition and the triggering geofences into it.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    fun isInside(): Boolean = _isInsideGeofence.value

    fun getDistance(): Double = _distanceToDutyPoint.value

    fun cleanup() {
        // Removal comes first so the active slot, timer and location updates are cleared;
        // cancelling the scope afterwards stops any timer coroutine, and timers started later on
        // this instance are cancelled on launch.
        removeGeofences()
        scope.cancel()
    }

    fun getCurrentDutyPoint(): DutyPointGeofence? = currentDutyPoint
}
