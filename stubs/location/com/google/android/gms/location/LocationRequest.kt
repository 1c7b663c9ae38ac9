// Stand-in for Play services' LocationRequest: carries the intervals the code sets.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long,
    val waitForAccurateLocation: Boolean
) {
    /**
     * Any values are accepted unchecked in this stub, whereas the real builder throws
     * IllegalArgumentException for a negative interval.
     */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateDelayMillis = 0L
        private var waitForAccurateLocation = false

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMaxUpdateDelayMillis(millis: Long) = apply { maxUpdateDelayMillis = millis }
        fun setWaitForAccurateLocation(wait: Boolean) = apply { waitForAccurateLocation = wait }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis, waitForAccurateLocation)
    }
}

/** Stand-in for Play services' Priority constants. */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}
