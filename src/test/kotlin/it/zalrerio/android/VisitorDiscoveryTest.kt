/*
 * Covers the visitor's discovery flow against the stub server: choosing a city by hand or from the
 * device position, home content with refresh and retry, search and filters, picker navigation, and
 * the city-name matcher. PlaceGeocoder replaces Geocoder so every lookup names the place set by
 * deviceAt, whatever the coordinates. answerPermission answers the permission request the app
 * started, and unreachable routes all connections to a closed port for the length of a block, so
 * errors can be shown and then retried. visitorIn stores the mode and city before launch, so
 * launch must come after it.
 */
package it.zalrerio.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.BusinessFilters
import it.zalrerio.android.data.City
import it.zalrerio.android.ui.updateLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.time.OffsetDateTime
import java.util.Locale

/** The visitor's home and city, the city by position, search and filters. */
@Config(shadows = [VisitorDiscoveryTest.PlaceGeocoder::class])
class VisitorDiscoveryTest : AppTest() {
    /** Robolectric's ShadowGeocoder keeps addresses per Geocoder, and the resolver makes a new one per lookup. */
    @Implements(Geocoder::class)
    class PlaceGeocoder {
        /**
         * Coordinates and maxResults are ignored: it always returns one address whose locality is
         * the current place.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOf(Address(Locale.ITALIAN).apply { locality = place })

        /**
         * Kept in the companion so every new Geocoder instance sees the same place.
         */
        companion object { var place = "" }
    }

    private fun visitorIn(city: String?) {
        returning("visitor")
        // With a null city, putString removes the key, so the app starts with no city chosen.
        preferences().edit().putString("selected_city", city).commit()
        launch()
    }

    private fun model() = viewModel().discover

    private fun inList(text: String) {
        // The list must exist before it can be scrolled, so this waits for a scrollable node
        // first.
        waitFor { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
        tap(text)
    }

    /** The system's permission dialog, started by the app, answers it. */
    private fun answerPermission(result: Int) = scenario.onActivity { activity ->
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers with the same permission names the app asked for and a result for each, all set
        // to the given value.
        val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
    }

    /** The device is at a place the geocoder names so, with a fresh network fix. */
    private fun deviceAt(place: String) {
        // The place must be set before the fix, because the resolver geocodes whatever fix it
        // gets.
        PlaceGeocoder.place = place
        shadowOf(context.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                // Setting the fix's time and elapsed time to now makes it fresh.
                latitude = 45.46; longitude = 9.19; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    /** While it runs the server is out of reach: every connection goes through a proxy on a closed port. */
    private fun unreachable(block: () -> Unit) {
        val selector = ProxySelector.getDefault()
        // A free port is taken and released at once, so nothing listens there and each proxied
        // connection is refused.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress("127.0.0.1", ServerSocket(0).use { it.localPort })))
        // The default selector is restored in finally, so a failing block does not leave the rest
        // of the test offline.
        try { block() } finally { ProxySelector.setDefault(selector) }
    }

    @Test
    fun firstVisitChoosesCityThenHomeShowsOpenNowAndOffersWithRefreshAndRetry() {
        preferences().edit().putBoolean("onboarding_seen", true).commit()
        launch()
        tap("Scopro la città")
        inList("Milano")
        waitForText("Bar Aurora")
        waitForText("Colazione completa")
        val loadedAt = model().updatedAt!!
        // The header joins the city with the label that updateLabel builds from the load time.
        waitForText("Milano · ${updateLabel(loadedAt)}")
        // Home shows only businesses that are open and in Milano.
        assertTrue(model().businesses.all { it.open && it.city.slug == "milano" })
        assertEquals("milano", preferences().getString("selected_city", null))
        unreachable {
            compose.onNodeWithContentDescription("Aggiorna").performClick()
            waitForText("Non riesco a collegarmi a ZalreRio. Controlla la connessione e riprova.")
        }
        tap("Riprova")
        waitFor { !model().loading && model().error == null }
        waitForText("Bar Aurora")
        // The retry really reloaded: its timestamp is later than the first load.
        assertTrue(OffsetDateTime.parse(model().updatedAt).isAfter(OffsetDateTime.parse(loadedAt)))
    }

    @Test
    fun positionIsAskedThenRefusedUnservedOrMatched() {
        visitorIn(null)
        waitForText("Città disponibili")
        tap("Usa la mia posizione")
        // A denial shows the message and leaves the visitor on the picker.
        answerPermission(PackageManager.PERMISSION_DENIED)
        waitForText("Posizione non autorizzata. Puoi scegliere la città qui sotto.")
        deviceAt("Napoli")
        tap("Usa la mia posizione")
        // The permissions are granted on the shadow app before the dialog is answered, since the
        // app checks them when it gets the result.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        waitForText("Sei a Napoli. ZalreRio non è ancora attivo qui", substring = true)
        // Allowed once, the next tap asks nothing and goes straight to the fix.
        deviceAt("Città di Milano")
        // Permission is already granted, so no dialog is started and the fix is read directly.
        tap("Usa la mia posizione")
        waitForText("Bar Aurora")
        assertEquals("milano", preferences().getString("selected_city", null))
    }

    @Test
    fun searchFiltersCategoriesAndBackHome() {
        visitorIn("milano")
        waitForText("Bar Aurora")
        compose.onNode(hasSetTextAction()).performTextInput("cotoletta")
        // The clickable node next to the search field is the search button.
        compose.onNode(hasClickAction() and hasAnySibling(hasSetTextAction())).performClick()
        waitForText("Esercizi")
        waitForText("Trattoria del Naviglio")
        // The count text is singular for one and plural otherwise.
        waitForText("1 esercizio")
        tap("Azzera")
        waitForText("3 esercizi")
        tap("Con offerta")
        waitForText("2 esercizi")
        tap("Ristoranti", substring = true)
        waitForText("1 esercizio")
        tap("Aperti ora")
        // The filters hold query, city, category and both toggles; here the category is ristorante
        // and both toggles are on.
        assertEquals(BusinessFilters("", "milano", "ristorante", true, true), viewModel().filters())
        Espresso.pressBack()
        waitForText("Colazione completa")
        // Going back home resets every filter except the city.
        assertEquals(BusinessFilters("", "milano", null, false, false), viewModel().filters())
        tap("Ristoranti")
        waitForText("Esercizi")
        waitForText("1 esercizio")
        assertEquals(BusinessFilters("", "milano", "ristorante", false, false), viewModel().filters())
        Espresso.pressBack()
        tap("Esplora esercizi")
        waitForText("3 esercizi")
        // The count is the server's.
        assertEquals(viewModel().api.businesses(viewModel().filters()).count, model().totalCount)
    }

    @Test
    fun cityMatchingIgnoresAccentsCaseAndCityOfPrefixes() {
        val cities = listOf("Forlì", "Milano", "Roma").map { City(it, it.lowercase(), "", "", "", false) }
        // Accents, case and "Comune di"/"Città di" prefixes are ignored, but the whole name must
        // match: "Milano Marittima" finds nothing.
        listOf("forli" to "Forlì", "Comune di Forlì" to "Forlì", "CITTÀ DI MILANO" to "Milano", "Milano Marittima" to null, "Napoli" to null)
            .forEach { (detected, city) -> assertEquals(detected, city, MainViewModel.matchCity(cities, detected)?.name) }
    }

    @Test
    fun refreshKeepsTheChosenCityAndDropsOneNoLongerServed() {
        // napoli is not a served city, so the visitor starts on the picker and picks Roma.
        visitorIn("napoli")
        inList("Roma")
        waitForText("Margherita e bibita")
        compose.onNodeWithContentDescription("Aggiorna").performClick()
        waitFor { !model().loading }
        // After the refresh the chosen city is still roma.
        assertEquals("roma", model().selectedCity)
        waitForText("Roma ·", substring = true)
        scenario.close()
        launch()
        waitForText("Margherita e bibita")
        // After relaunch the stored roma is still served, so the app opens on Discover with no
        // picker.
        assertEquals(Screen.Discover, viewModel().screen)
    }

    @Test
    fun aNewerLoadCancelsTheOlderOneWithoutAnError() {
        visitorIn("milano")
        tap("Esplora esercizi")
        waitForText("3 esercizi")
        // Two changes before either reply lands: no control can be tapped that fast.
        val model = viewModel()
        // Both changes start loads back to back; the first is cancelled by the second.
        model.toggleWithOffer()
        model.selectCategory("negozio")
        waitFor { !model.discover.loading }
        // The cancelled load leaves no error behind.
        assertNull(model.discover.error)
        // The result is the later load's: no shop has an offer.
        waitForText("0 esercizi")
    }

    @Test
    fun pickerClosesBackToWhereItOpenedButNotWithoutACity() {
        visitorIn(null)
        waitForText("Città disponibili")
        // With no city chosen, neither system back nor the back icon leaves the picker.
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Indietro").performClick()
        waitFor { viewModel().screen == Screen.CityPicker }
        inList("Milano")
        tap("Cambia città")
        waitForText("Città disponibili")
        Espresso.pressBack()
        // Opened from Discover, back returns to Discover.
        waitFor { viewModel().screen == Screen.Discover }
        tap("Esplora esercizi")
        compose.onNodeWithContentDescription("Cambia città").performClick()
        waitForText("Città disponibili")
        compose.onNodeWithContentDescription("Indietro").performClick()
        // Opened from the business list, the back icon returns to that list.
        waitFor { viewModel().screen == Screen.AllBusinesses }
    }
}
