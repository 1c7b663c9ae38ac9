// Stand-in for Play services' GeofencingClient: watches LocationManager's GPS fixes, works out
// ENTER and EXIT for each registered circle, and sends them through the caller's PendingIntent.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GeofencingClient internal constructor(private val context: Context) {

    private class Registration(
        val pendingIntent: PendingIntent,
        val geofences: List<Geofence>,
        val listener: LocationListener
    ) {
        /** Last known side of each fence: true inside, false outside, absent until the first fix. */
        val inside = HashMap<String, Boolean>()
    }

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
        removeGeofences(pendingIntent)
        lateinit var registration: Registration
        val listener = LocationListener { location -> evaluate(registration, location, request.initialTrigger) }
        registration = Registration(pendingIntent, request.geofences, listener)
        registrations.add(registration)
        // Fences are judged only from GPS fixes in this stub, where the real client fuses several
        // location sources.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
            evaluate(registration, it, request.initialTrigger)
        }
        return Tasks.forResult(null)
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void?> {
        registrations.filter { it.pendingIntent == pendingIntent }.forEach {
            locationManager.removeUpdates(it.listener)
            registrations.remove(it)
        }
        return Tasks.forResult(null)
    }

    private fun evaluate(registration: Registration, location: Location, initialTrigger: Int) {
        val entered = ArrayList<String>()
        val exited = ArrayList<String>()
        for (fence in registration.geofences) {
            val distance = FloatArray(1)
            Location.distanceBetween(location.latitude, location.longitude, fence.latitude, fence.longitude, distance)
            val nowInside = distance[0] <= fence.radius
            val before = registration.inside.put(fence.requestId, nowInside)
            // Only ENTER and EXIT are worked out here, so a fence asking for DWELL never gets it,
            // while the real client sends DWELL after the loitering delay.
            when {
                before == nowInside -> Unit
                // The first fix reports only what the initial trigger asks for.
                before == null && nowInside && initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER == 0 -> Unit
                before == null && !nowInside && initialTrigger and GeofencingRequest.INITIAL_TRIGGER_EXIT == 0 -> Unit
                nowInside && fence.transitionTypes and Geofence.GEOFENCE_TRANSITION_ENTER != 0 -> entered.add(fence.requestId)
                !nowInside && fence.transitionTypes and Geofence.GEOFENCE_TRANSITION_EXIT != 0 -> exited.add(fence.requestId)
            }
        }
        send(registration.pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered, location)
        send(registration.pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, exited, location)
    }

    private fun send(pendingIntent: PendingIntent, transition: Int, ids: ArrayList<String>, location: Location) {
        if (ids.isEmpty()) return
        val fill = Intent()
            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
            .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids)
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION", location)
        pendingIntent.send(context, 0, fill)
    }

    private companion object {
        /** Shared by all clients, so removeGeofences on a new client finds an older registration. */
        val registrations = mutableListOf<Registration>()
    }
}
