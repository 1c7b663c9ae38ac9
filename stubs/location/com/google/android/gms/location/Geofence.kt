// Stand-in for Play services' Geofence, GeofencingRequest and GeofencingEvent.
package com.google.android.gms.location

import android.content.Intent

class Geofence private constructor(
    val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val transitionTypes: Int
) {
    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var transitionTypes = 0

        fun setRequestId(id: String) = apply { requestId = id }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }
        /**
         * The duration is dropped, so fences never expire in this stub; the real Geofence removes
         * the region once the given duration has passed.
         */
        fun setExpirationDuration(millis: Long) = this
        fun setTransitionTypes(types: Int) = apply { transitionTypes = types }
        /**
         * Unset fields keep their defaults here, where the real builder throws if the request ID,
         * region, transition types or expiration were never set.
         */
        fun build() = Geofence(requestId, latitude, longitude, radius, transitionTypes)
    }

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val GEOFENCE_TRANSITION_DWELL = 4
        const val NEVER_EXPIRE = -1L
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER
        fun setInitialTrigger(trigger: Int) = apply { initialTrigger = trigger }
        fun addGeofence(geofence: Geofence) = apply { geofences.add(geofence) }
        fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
        const val INITIAL_TRIGGER_EXIT = 2
    }
}

/** Read back from the broadcast that GeofencingClient sends; null for any other intent. */
class GeofencingEvent private constructor(
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
    val errorCode: Int
) {
    fun hasError() = errorCode != 0

    companion object {
        internal const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION"
        internal const val EXTRA_IDS = "com.google.android.gms.location.EXTRA_IDS"

        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_TRANSITION)) return null
            val ids = intent.getStringArrayListExtra(EXTRA_IDS) ?: arrayListOf()
            val fences = ids.map { Geofence.Builder().setRequestId(it).build() }
            return GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), fences, 0)
        }
    }
}
