/*
 * Finds a recent, reasonably precise device location. It first tries cached fixes from whichever
 * of the GPS and network providers are enabled, then falls back to live updates from those same
 * providers. Both paths pass every fix through usable. get returns null when no provider is
 * enabled, when none accepts an update request, or when no passing fix arrives within twelve
 * seconds.
 */
package com.example.entregaoracullos10

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object FreshLocation {
    /**
     * Two minutes in nanoseconds, 2 × 60 × 1,000,000,000 = 120,000,000,000, compared against the
     * elapsed-realtime clock.
     */
    private const val MAXIMUM_AGE_NANOS = 2L * 60L * 1_000_000_000L
    private const val MAXIMUM_ACCURACY_METERS = 100f

    /**
     * Age is taken on the monotonic elapsed-realtime clock, so a fix stamped later than
     * elapsedNanos gets a negative age and fails. A fix at exactly 0,0 also fails. For example, a
     * fix 90 s old with 30 m accuracy passes, while one 130 s old fails.
     */
    fun usable(location: Location, elapsedNanos: Long = SystemClock.elapsedRealtimeNanos()): Boolean {
        val age = elapsedNanos - location.elapsedRealtimeNanos
        return age in 0..MAXIMUM_AGE_NANOS &&
            location.hasAccuracy() &&
            location.accuracy in 0f..MAXIMUM_ACCURACY_METERS &&
            location.latitude in -90.0..90.0 &&
            location.longitude in -180.0..180.0 &&
            (location.latitude != 0.0 || location.longitude != 0.0)
    }

    @SuppressLint("MissingPermission")
    suspend fun get(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        // Among the cached fixes that pass, the one with the smallest accuracy radius wins and is
        // returned immediately.
        providers
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .filter(::usable)
            .minByOrNull { it.accuracy }
            ?.let { return it }
        // Reached only when no cached fix passed; with no enabled provider there is nothing to
        // listen to.
        if (providers.isEmpty()) return null

        // On timeout the inner coroutine is cancelled, which runs the cancellation handler below,
        // and the result becomes null.
        return withTimeoutOrNull(12_000) {
            suspendCancellableCoroutine<Location?> { continuation ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The isActive check stops a second resume when both providers deliver
                        // passing fixes.
                        if (usable(location) && continuation.isActive) {
                            manager.removeUpdates(this)
                            continuation.resume(location)
                        }
                    }

                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit

                    @Deprecated("Deprecated in Android API")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                }

                // Unregisters the listener when the wait ends by timeout or by the caller's
                // cancellation.
                continuation.invokeOnCancellation {
                    runCatching { manager.removeUpdates(listener) }
                }
                var requested = false
                providers.forEach { provider ->
                    runCatching {
                        manager.requestLocationUpdates(provider, 1_000, 0f, listener, Looper.getMainLooper())
                        requested = true
                    }
                }
                // If every request threw, resume at once with null instead of waiting out the
                // timeout.
                if (!requested && continuation.isActive) continuation.resume(null)
            }
        }
    }
}
