/*
 * Drives the business detail end to end against the stub server. Each test seeds preferences as a
 * returning visitor in Milano and can sign in through the API. It then launches the activity,
 * sometimes straight on a detail link, and scrolls, taps and waits on the rendered text.
 * Assertions check three places: the UI texts, the view model's state read through viewModel(),
 * and the server's own state read through a separate ZalreRioApi client. Outgoing call, mail, web
 * and share intents come from Robolectric's record of started activities, and offer alerts come
 * from the shadow AlarmManager.
 */
package it.zalrerio.android

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ZalreRioApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Business detail, rating, favourites and offer alerts. */
class BusinessDetailTest : AppTest() {
    /**
     * This client talks to the same stub server the app uses, so tests can change or read server
     * state behind the app's back.
     */
    private val api by lazy { ZalreRioApi(server.baseUrl) }
    /**
     * Deep links and shared business texts are this prefix plus the slug, for example link +
     * "bar-aurora".
     */
    private val link = "https://localguide.example/attivita/"
    private val homeCard = "Caffè, brioche calde e aperitivi a ogni ora."

    /**
     * This has to run before launch, because the app reads these preferences at start. The token
     * comes from the stub server's login endpoint and is null when signed out.
     */
    private fun visitorInMilano(signedIn: Boolean = false): String? {
        returning("visitor")
        preferences().edit().putString("selected_city", "milano").commit()
        val token = if (signedIn) api.loginOwner("cliente@example.it", "Password123!").token else null
        // Writing a null token removes the key, so a signed-out test starts with no stored
        // session.
        context.getSharedPreferences("zalrerio_session", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        return token
    }

    /** Scrolls the detail's list to a text or description, then taps it. */
    private fun show(label: String, click: Boolean = false) {
        // Each attempt scrolls the first scrollable container to a matching node, and the attempt
        // fails while no such node exists. waitFor keeps idling the looper between attempts.
        // Matching on content description as well finds icon-only buttons.
        waitFor {
            runCatching {
                compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(label, substring = true) or hasContentDescription(label))
            }.isSuccess
        }
        // press looks nodes up by content description, so click = true suits only such labels;
        // text labels are tapped with tap.
        if (click) press(label)
    }

    /** Taps a business card or an offer until the detail opens. */
    private fun open(text: String) = waitFor(30_000) {
        // Both steps are wrapped in runCatching so a missing node just leads to another attempt.
        // Success is judged only by the screen switching to Detail, within 30 s.
        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text)) }
        runCatching {
            // The node's click action is invoked through semantics rather than a simulated touch.
            compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        }
        viewModel().screen is Screen.Detail
    }

    private fun press(label: String) {
        waitFor { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(label)[0].performClick()
        compose.waitForIdle()
    }

    /**
     * nextStartedActivity removes the oldest recorded intent, so each call uses one up and the
     * calls must follow the order of the taps.
     */
    private fun started(): Intent = shadowOf(context as Application).nextStartedActivity
    /**
     * A share must go through a chooser. The shared text is read from the wrapped intent's
     * EXTRA_TEXT.
     */
    private fun shared(): String = started().let { assertEquals(Intent.ACTION_CHOOSER, it.action); it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!! }

    @Test
    fun detailShowsTheBusinessItsContactsOpenAndBackReturnsToOrigin() {
        visitorInMilano()
        launch()
        open("Colazione completa")
        waitForText("Via Solferino 12, 20121 Milano (MI)")
        listOf("BAR", "Aperto ora", "Accessibile", "4,5 su 5 · 2 voti").forEach { show(it) }
        show("Chiama"); tap("Chiama")
        // The intents are compared as URI strings because Intent has no value equality.
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+39021234567")).toUri(0), started().toUri(0))
        show("Email"); tap("Email")
        assertEquals("mailto:ciao@bar-aurora.example.it", started().also { assertEquals(Intent.ACTION_SENDTO, it.action) }.dataString)
        show("Sito web"); tap("Sito web")
        assertEquals("https://bar-aurora.example.it", started().also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)
        listOf("Lunedì", "00:00–23:59", "Caffetteria", "Miscela della casa.", "Cappuccino", "€ 1.60", "Allergeni: Latte",
            "Vegetariano · Vegano · Senza glutine", "da € 12.00").forEach { show(it) }
        show("Colazione completa"); show("Condividi offerta", click = true)
        assertTrue(shared().contains("Colazione completa"))
        show("Condividi questa attività"); tap("Condividi questa attività")
        // A business is shared as the bare link, here link + "bar-aurora".
        assertEquals(link + "bar-aurora", shared())
        // A detail opened from the home goes back to Discover. The second detail, opened from the
        // full list, goes back to AllBusinesses.
        Espresso.pressBack()
        waitFor { viewModel().screen == Screen.Discover }
        tap("Esplora esercizi")
        open("Trattoria del Naviglio")
        waitForText("Alzaia Naviglio Grande 34", substring = true)
        show("Just Eat"); tap("Just Eat")
        assertEquals("https://www.justeat.it/trattoria-del-naviglio", started().dataString)
        show("Indietro", click = true)
        waitFor { viewModel().screen == Screen.AllBusinesses }
    }

    @Test
    fun detailOpenedFromADetailKeepsTheFirstOriginAndAFailedLoadRetries() {
        visitorInMilano()
        launch()
        tap("Esplora esercizi")
        open("Trattoria del Naviglio")
        waitForText("Alzaia Naviglio Grande 34", substring = true)
        // A link to a hidden business, opened while the detail shows.
        val owner = api.loginOwner("owner@example.it", "Password123!").token
        // The business is hidden so the link's load fails, then published again so the retry
        // succeeds.
        api.toggleOwnerBusinessPublished(owner)
        newIntent(link + "bar-aurora")
        waitForText("Attività non trovata.")
        api.toggleOwnerBusinessPublished(owner)
        tap("Riprova")
        waitForText("Via Solferino 12, 20121 Milano (MI)")
        // Back goes to AllBusinesses, the origin of the first detail, not to the detail that was
        // showing when the link arrived.
        Espresso.pressBack()
        waitFor { viewModel().screen == Screen.AllBusinesses }
    }

    @Test
    fun starsRateTheBusinessAndTheOwnScoreStays() {
        visitorInMilano(signedIn = true)
        launch(link + "bar-aurora")
        show("4,5 su 5 · 2 voti")
        show("Vota 1 su 5", click = true)
        // Worked number: 4.5 over 2 votes is 9 points; adding 1 gives 10 over 3, about 3.33, which
        // is shown as "3,3".
        waitForText("3,3 su 5 · 3 voti")
        waitForText("Il tuo voto: 1 su 5")
        assertEquals(3, api.business("bar-aurora").summary.ratingCount)
        // After a restart, the new average and the user's own score must still come back for the
        // same link.
        scenario.close()
        launch(link + "bar-aurora")
        show("3,3 su 5 · 3 voti")
        waitForText("Il tuo voto: 1 su 5")
    }

    @Test
    fun heartAndAlertsFollowTheServerAndFavouritesSurviveARestart() {
        val token = visitorInMilano(signedIn = true)!!
        launch()
        open(homeCard)
        show("Aggiungi ai preferiti", click = true)
        show("Avvisi per le offerte")
        tap("Avvisi per le offerte")
        // The heart's own refresh may land after the switch with the older state; the switch's refresh follows it.
        waitFor {
            "bar-aurora" in viewModel().notificationSlugs &&
                shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty()
        }
        // The server records the alerts on the single favourite, not just the app.
        assertEquals(true, api.customerState(token).favorites.single().notificationsEnabled)
        show("Indietro", click = true)
        tap("Salvati")
        open("Bar Aurora")
        show("Indietro", click = true)
        // Back from a detail opened through "Salvati" returns to the full list with the favourites
        // filter still on.
        waitFor { viewModel().screen == Screen.AllBusinesses && viewModel().discover.favoritesOnly }
        scenario.close()
        launch()
        open(homeCard)
        show("Rimuovi dai preferiti")
        show("Avvisi per le offerte")
    }

    @Test
    fun signedOutStarsHeartAndFavouritesLeadToTheCustomerWelcome() {
        visitorInMilano()
        launch(link + "bar-aurora")
        // Signed out, a star tap opens the customer welcome and no vote reaches the server, so the
        // count stays 2.
        show("Vota 4 su 5", click = true)
        waitFor { viewModel().experience == Experience.CustomerWelcome }
        assertEquals(2, api.business("bar-aurora").summary.ratingCount)
        scenario.close()
        launch(link + "bar-aurora")
        show("Aggiungi ai preferiti", click = true)
        waitFor { viewModel().experience == Experience.CustomerWelcome }
        scenario.close()
        launch()
        tap("Salvati")
        waitFor { viewModel().experience == Experience.CustomerWelcome }
    }

    @Test
    fun removingAFavouriteDropsItsAlertsAndTheServerListWins() {
        val token = visitorInMilano(signedIn = true)!!
        // The favourite is seeded with alerts on before launch, so the app starts with an alert to
        // drop.
        api.setFavorite(token, "bar-aurora", true, true)
        launch()
        open(homeCard)
        waitFor { "bar-aurora" in viewModel().notificationSlugs }
        // Another device adds a favourite meanwhile; the next answer brings the server's list.
        api.setFavorite(token, "trattoria-del-naviglio", true, false)
        show("Rimuovi dai preferiti", click = true)
        // After the removal the app holds the server's list, which has only the favourite added
        // from the other device.
        waitFor { viewModel().favoriteSlugs == setOf("trattoria-del-naviglio") }
        assertEquals(emptySet<String>(), viewModel().notificationSlugs)
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        // Added again, it comes back without its old alerts.
        show("Aggiungi ai preferiti", click = true)
        show("Avvisi per le offerte")
        // The server keeps the re-added favourite with its alerts off.
        assertEquals(false, api.customerState(token).favorites.first { it.business.slug == "bar-aurora" }.notificationsEnabled)
    }

    @Test
    fun scoresOutOfRangeAreNeverSentAndFailuresShowOnTheDetail() {
        visitorInMilano(signedIn = true)
        launch(link + "bar-aurora")
        show("4,5 su 5 · 2 voti")
        val model = viewModel()
        // No star gives these: the view model drops them before any request.
        model.rateBusiness("bar-aurora", 0)
        model.rateBusiness("bar-aurora", 6)
        assertEquals(false, model.detail.ratingLoading)
        assertNull(model.detail.ratingError)
        assertEquals(0, model.ratingFor("bar-aurora"))
        // The server forgets the session: the tap changes nothing until the server says so.
        server.reset()
        show("Aggiungi ai preferiti", click = true)
        show("Sessione scaduta: accedi di nuovo.")
        // The heart tap does not add the favourite locally before the server answers.
        assertEquals(emptySet<String>(), model.favoriteSlugs)
        show("Aggiungi ai preferiti")
        show("Vota 5 su 5", click = true)
        waitFor { model.detail.ratingError != null }
        // The failed vote leaves the user's own score at 0 and the server's count at 2.
        assertEquals(0, model.ratingFor("bar-aurora"))
        assertEquals(2, api.business("bar-aurora").summary.ratingCount)
    }
}
