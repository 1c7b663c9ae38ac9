// Stand-in for Play services' LocationCallback, LocationResult and LocationAvailability.
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
    open fun onLocationAvailability(availability: LocationAvailability) {}
}

/**
 * Built with a public constructor here, whereas Play services creates it through
 * LocationResult.create.
 */
class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationAvailability(val isLocationAvailable: Boolean)
