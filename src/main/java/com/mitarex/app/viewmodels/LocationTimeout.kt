/*
 * Fails a pending location request after ten seconds, so a coroutine suspended on the continuation
 * stops waiting for a fix.
 */
package com.mitarex.app.viewmodels

import android.location.Location

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

import kotlin.coroutines.resumeWithException

internal class LocationTimeout(
    private val continuation: CancellableContinuation<Location>,
    private val model: DashboardViewModel
) {
    suspend operator fun invoke() {
        delay(10000)
        // Skipped when a location already resumed the continuation or when it was cancelled.
        if (continuation.isActive) {
            continuation.resumeWithException(Exception("Location request timeout"))
            try {
                model.fusedLocationClient?.removeLocationUpdates(model.locationCallback!!)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
