/*
 * Finds the phone's current city: detect takes one location fix from the first enabled provider,
 * then reverse-geocodes it on the IO dispatcher into a DetectedCity. Both steps share a single
 * 15-second timeout, so a slow fix leaves less time for geocoding. Failures surface as IOException
 * with Italian user-facing messages, or as a timeout cancellation.
 */
package it.zalrerio.android.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class CityLocationResolver(private val context: Context) {
    /**
     * withTimeout throws TimeoutCancellationException after 15,000 ms, and that cancellation
     * reaches the pending location request.
     */
    suspend fun detect(): DetectedCity = withTimeout(15_000) {
        val location = currentLocation()
        reverseGeocode(location)
    }

    /**
     * The permission lint is suppressed, so this method does no permission check of its own.
     */
    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(): Location = suspendCancellableCoroutine { continuation ->
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // First enabled provider, in order of preference
        val provider = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
        ).firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (provider == null) {
            continuation.resumeWithException(IOException("Attiva la posizione del telefono e riprova."))
            return@suspendCancellableCoroutine
        }

        val cancellation = CancellationSignal()
        // Coroutine cancellation, including the timeout, cancels the pending platform request so
        // it stops looking for a fix.
        continuation.invokeOnCancellation { cancellation.cancel() }
        LocationManagerCompat.getCurrentLocation(
            manager,
            provider,
            cancellation,
            ContextCompat.getMainExecutor(context)
        ) { location ->
            if (!continuation.isActive) return@getCurrentLocation
            // The isActive guard above drops a callback that arrives after cancellation, and a
            // null fix becomes an error.
            if (location == null) {
                continuation.resumeWithException(IOException("Non sono riuscito a rilevare la città."))
            } else {
                continuation.resume(location)
            }
        }
    }

    private suspend fun reverseGeocode(location: Location): DetectedCity = withContext(Dispatchers.IO) {
        val results = Geocoder(context, Locale.ITALIAN).getFromLocation(location.latitude, location.longitude, 1)
        val address = results?.firstOrNull() ?: throw IOException("Non sono riuscito a riconoscere la città.")
        // Falls back from the town to wider administrative areas and skips blank values: a blank
        // locality with a non-blank subAdminArea yields subAdminArea.
        val city = sequenceOf(address.locality, address.subAdminArea, address.adminArea)
            .firstOrNull { !it.isNullOrBlank() }
            ?: throw IOException("Non sono riuscito a riconoscere la città.")
        DetectedCity(city.trim())
    }
}
