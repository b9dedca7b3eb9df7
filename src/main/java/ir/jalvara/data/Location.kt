/*
 * Reads the device position as a latitude/longitude pair for a suspending caller, preferring a
 * recent cached fix and requesting a live one only when none qualifies. readLocation checks
 * permissions, picks providers and filters cached fixes by age, then falls back to current, which
 * wraps the callback-based LocationManagerCompat request in a coroutine with a ten-second limit.
 */
package ir.jalvara.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import androidx.core.util.Consumer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Measured on the elapsed-realtime clock, so changes to the wall clock do not alter a fix's age.
 */
private val MAX_FIX_AGE_NS = TimeUnit.MINUTES.toNanos(10)

/**
 * Returns [latitude, longitude] from the newest last-known fix younger than [MAX_FIX_AGE_NS],
 * or else from a fresh fix of the first enabled provider; null without permission or fix.
 */
suspend fun readLocation(context: Context): List<Double>? {
    val fine = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    // Coarse permission alone is enough to continue; fine is kept because it decides whether GPS
    // is queried at all.
    if (!fine && !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return null

    return try {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        val providers = buildList {
            // Network comes first, so the fresh request uses network when it is enabled and GPS
            // only otherwise.
            add(LocationManager.NETWORK_PROVIDER)
            if (fine) add(LocationManager.GPS_PROVIDER)
        }
        val enabled = providers.filter { manager.isProviderEnabled(it) }
        val last = enabled.mapNotNull { manager.getLastKnownLocation(it) }
            .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < MAX_FIX_AGE_NS }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?: current(context, manager, enabled.firstOrNull() ?: return null)
        last?.let { listOf(it.latitude, it.longitude) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the RuntimeException handler
        // below, since this exception is itself a RuntimeException.
        throw e
    } catch (_: RuntimeException) {
        // Any runtime failure from the location calls, such as a SecurityException, ends as null.
        null
    }
}

private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * readLocation checks permission before this is reached.
 */
@SuppressLint("MissingPermission")
private suspend fun current(context: Context, manager: LocationManager, provider: String): Location? =
    withTimeoutOrNull(10_000) {
        suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            // Cancellation, including the timeout, also cancels the platform request.
            continuation.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(
                manager,
                provider,
                signal,
                ContextCompat.getMainExecutor(context),
                Consumer { location ->
                    if (continuation.isActive) continuation.resume(location)
                },
            )
        }
    }
