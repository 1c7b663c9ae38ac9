// Stand-in for Google Play services location (com.google.android.gms.location), which is absent
// here. Built on android.location.LocationManager; compiled in place of play-services-location.
package com.google.android.gms.location

import android.content.Context

/** Entry points, as in Play services: one client per call, all sharing the LocationManager. */
object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)

    @JvmStatic
    fun getGeofencingClient(context: Context): GeofencingClient =
        GeofencingClient(context.applicationContext)
}
