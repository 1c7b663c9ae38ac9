/*
 * Handles geofence events from Google Play services location and hands each enter or exit to a
 * GeofenceManager. onReceive parses the event and stops early on a null event, an error or an
 * empty geofence list. Otherwise it loops over the triggering geofences and passes the event's
 * single transition type, with each request id, to onGeofenceTransition. That call goes to
 * GeofenceManager.active when set, or else to a new manager built from the receiver's context.
 * Other transition types are only logged.
 */
package com.mitarex.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        
        if (geofencingEvent == null) {
            Log.e("GeofenceReceiver", "GeofencingEvent is null")
            return
        }
        
        // On an error, no transition or geofence list is read.
        if (geofencingEvent.hasError()) {
            Log.e("GeofenceReceiver", "Geofence error: ${geofencingEvent.errorCode}")
            return
        }

        val geofenceTransition = geofencingEvent.geofenceTransition
        val triggeringGeofences = geofencingEvent.triggeringGeofences

        if (triggeringGeofences.isNullOrEmpty()) {
            Log.e("GeofenceReceiver", "No triggering geofences found")
            return
        }

        Log.d("GeofenceReceiver", "📍 Geofence transition: ${getTransitionString(geofenceTransition)}")

        // One event carries one transition type, so every triggering geofence here is handled as
        // the same enter or exit.
        for (geofence in triggeringGeofences) {
            when (geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    Log.d("GeofenceReceiver", "🟢 Entered: ${geofence.requestId}")
                    // The manager that registered the geofence gets the transition; a new one
                    // stands in only when none is registered.
                    (GeofenceManager.active ?: GeofenceManager(context)).onGeofenceTransition(
                        geofenceTransition, 
                        geofence.requestId
                    )
                }
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    Log.d("GeofenceReceiver", "🔴 Exited: ${geofence.requestId}")
                    (GeofenceManager.active ?: GeofenceManager(context)).onGeofenceTransition(
                        geofenceTransition, 
                        geofence.requestId
                    )
                }
                else -> {
                    Log.d("GeofenceReceiver", "Unknown transition: $geofenceTransition")
                }
            }
        }
    }
    
    /**
     * Used only for the log line; for example, an unrecognised code 7 becomes "UNKNOWN (7)".
     */
    private fun getTransitionString(transition: Int): String {
        return when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "ENTER"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "EXIT"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "DWELL"
            else -> "UNKNOWN ($transition)"
        }
    }
}
