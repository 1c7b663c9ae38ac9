// Stand-in for Play services' FusedLocationProviderClient: fixes come from LocationManager's GPS
// provider (the only one simulated here), delivered to LocationCallback on the caller's Looper.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(private val context: Context) {

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest fix any provider holds, or null; throws SecurityException without permission. */
    val lastLocation: Task<Location?>
        get() {
            val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
            return Tasks.forResult(fix)
        }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = listener
        // Only the GPS provider is asked, and priority, intervalMillis and maxUpdateDelayMillis
        // are ignored in this stub, unlike the real client, which uses priority to choose its
        // sources.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            0f,
            listener,
            looper ?: Looper.getMainLooper()
        )
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        /** Callbacks are shared between clients, as they are with the real service. */
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
