/*
 * Covers the location question «موقعیت فعلی من» in two cases. With the permission granted and a
 * recent fix available, the location is sent as loc with that question and with later ones. With
 * the permission denied, the turn is dropped, a note shows and nothing is sent.
 */
package ir.jalvara.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** «موقعیت فعلی من»: the permission, the fix, and what goes out with the question. */
class LocationTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aRecentFixGoesOutWithThisAndLaterQuestions() {
        // Grants the fine location permission, turns on the network provider and sets a last-known
        // fix on it. The fix is stamped with the current elapsedRealtimeNanos so its age is zero.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply {
                latitude = 35.7; longitude = 51.4; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        backend.stream(answer("نزدیک شما"))
        backend.stream(answer("باز هم نزدیک"))
        rule.ask("موقعیت فعلی من")
        rule.waitFor("نزدیک شما")
        // The second question does not mention location, yet it still carries the same loc.
        rule.ask("پمپ بنزین")
        rule.waitFor("باز هم نزدیک")
        // loc is sent as a two-number array, latitude first and longitude second.
        val here = JsonArray(listOf(JsonPrimitive(35.7), JsonPrimitive(51.4)))
        assertEquals(here, backend.request()["loc"])
        assertEquals(here, backend.request()["loc"])
    }

    @Test
    fun withoutPermissionTheTurnIsDroppedAndTheNoteShows() {
        rule.ask("موقعیت فعلی من")
        // The permission request is not made right away, so the test polls until the activity's
        // shadow records it.
        rule.waitUntil(10_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The app asks for both the coarse and the fine location permission together.
        assertEquals(
            setOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toSet(),
        )
        // Calls the activity's deprecated onRequestPermissionsResult directly, with DENIED for
        // every requested permission.
        rule.runOnUiThread {
            @Suppress("DEPRECATION")
            rule.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        rule.waitFor("موقعیتتون پیدا نشد")
        assertFalse(rule.has("پاسخ همه چی"))
        // A request count of zero shows that the dropped turn never reached the backend.
        assertEquals(0, backend.server.requestCount)
    }
}
