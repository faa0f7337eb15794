/*
 * Exercises the customer account in the visitor side of the app against the test server:
 * registration and the verify screen, sign-in, favourites and their alerts, deletion request,
 * logout, and a stored session refreshed at start. openWelcome stores a city and device favourites
 * in preferences before launch, so the merge at sign-in has something to push. The api instance
 * reads the server's own state to compare with the app. loginOwner also returns a token for the
 * customer account. token() reads the session preferences directly, so each test can tell whether
 * the app kept or dropped its session.
 */
package it.zalrerio.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.data.ZalreRioApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Customer account — register, verify email, sign in, account with favourites, logout. */
class CustomerAccountTest : AppTest() {
    /**
     * Built on first use by Kotlin's lazy, so server.baseUrl is read only once a test runs.
     */
    private val api by lazy { ZalreRioApi(server.baseUrl) }

    /**
     * The raw token the app keeps; null means the device has no session.
     */
    private fun token() = context.getSharedPreferences("zalrerio_session", 0).getString("token", null)

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** A returning visitor in Milano, with favourites the device kept from before, at the customer welcome. */
    private fun openWelcome(vararg favourites: String) {
        returning("visitor")
        // commit() writes synchronously, so the city and favourites are stored before launch reads
        // them.
        preferences().edit().putString("selected_city", "milano").putStringSet("favorite_businesses", favourites.toSet()).commit()
        launch()
        tap("Profilo")
        waitForText("Crea un account")
    }

    private fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        tap("Accedi")
    }

    /**
     * onNode expects exactly one scrollable node on the current screen.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun registerVerifySignInUseTheAccountAndLogOut() {
        openWelcome("bar-aurora")
        tap("Crea un account")
        type("Email", "nuova@example.it")
        type("Password", "Password123!")
        type("Conferma password", "Password123!")
        tap("Registrati")
        waitForText("Controlla la tua email")
        // Matched as a substring because the message continues past the address.
        waitForText("Account creato per nuova@example.it", substring = true)
        tap("Vai all’accesso")
        signIn("nuova@example.it", "Password123!")
        // The deletion request is only acknowledged; the account stays usable for the steps that
        // follow.
        tap("Chiedi la cancellazione dell’account")
        waitForText("Richiesta ricevuta", substring = true)
        // The favourite saved on the device reached the new account at sign-in.
        scrollTo("Bar Aurora")
        val session = token()!!
        // The only toggleable node on the account screen is the favourite's alert switch; turning
        // it on must reach the view model's notification set, then the server.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor { "bar-aurora" in viewModel().notificationSlugs }
        // single() also proves the device favourite is the account's only favourite on the server.
        assertTrue(api.customerState(session).favorites.single().notificationsEnabled)
        tap("Bar Aurora")
        // Tapping the favourite leaves the account for the visitor experience, on that business's
        // detail screen.
        waitFor { viewModel().experience == Experience.Visitor && viewModel().screen == Screen.Detail("bar-aurora") }
        Espresso.pressBack()
        tap("Profilo")
        // Lets the account's refreshes land before logging out.
        val settled = System.currentTimeMillis() + 1500
        waitFor { !viewModel().customer.loading && System.currentTimeMillis() > settled }
        tap("Esci")
        waitFor { viewModel().experience == Experience.Visitor }
        // Logout clears the stored token and the favourites held in memory.
        assertNull(token())
        assertEquals(emptySet<String>(), viewModel().favoriteSlugs)
        // The server forgets the token too.
        waitFor { (runCatching { api.customerState(session) }.exceptionOrNull() as? ApiException)?.statusCode == 401 }
    }

    @Test
    fun signInPushesOnlyTheLocalFavouritesTheServerLacks() {
        // Gets a token for the seeded customer; the app signs in separately with the same
        // credentials.
        val other = api.loginOwner("cliente@example.it", "Password123!").token
        // The server now holds bar-aurora with alerts on, which the later assertion expects to
        // survive.
        api.setFavorite(other, "bar-aurora", true, true)
        // The device holds two slugs, of which only pizzeria-da-nando is missing on the server.
        openWelcome("bar-aurora", "pizzeria-da-nando")
        tap("Accedi")
        signIn("cliente@example.it", "Password123!")
        waitFor { viewModel().experience == Experience.CustomerAccount }
        // Pushing bar-aurora again would have switched its alerts off.
        val server = api.customerState(other).favorites.associate { it.business.slug to it.notificationsEnabled }
        // The missing favourite arrives with alerts off, while bar-aurora keeps the alerts it
        // already had.
        assertEquals(mapOf("bar-aurora" to true, "pizzeria-da-nando" to false), server)
        // notificationSlugs follows the server's state after sign-in.
        assertEquals(setOf("bar-aurora"), viewModel().notificationSlugs)
    }

    @Test
    fun loginShowsTheAppsMessageForABlankEmailAndTheServersErrors() {
        openWelcome()
        tap("Accedi")
        // Sent, the blank email would get the server's "Inserisci la tua email." instead.
        tap("Password dimenticata?")
        // The app checks the blank field itself and shows its own message.
        waitForText("Inserisci prima la tua email.")
        type("Email", "cliente@example.it")
        tap("Password dimenticata?")
        // With an email filled in, the request reaches the server, and only the start of its reply
        // is matched.
        waitForText("Se l'indirizzo è registrato", substring = true)
        type("Password", "sbagliata")
        tap("Accedi")
        // A wrong password leaves the app on the login screen with no token stored.
        waitForText("Email o password non corretti.")
        assertEquals(Experience.CustomerLogin, viewModel().experience)
        assertNull(token())
    }

    @Test
    fun storedSessionIsRefreshedSilentlyAtStartAndA401EndsIt() {
        val session = api.loginOwner("cliente@example.it", "Password123!").token
        api.setFavorite(session, "bar-aurora", true, true)
        // Stored before launch, so the start-up refresh runs with this session.
        context.getSharedPreferences("zalrerio_session", 0).edit().putString("token", session).commit()
        returning("visitor")
        preferences().edit().putString("selected_city", "milano").commit()
        launch()
        // The silent refresh loads the server's favourite with alerts on.
        waitFor { viewModel().notificationSlugs == setOf("bar-aurora") }
        scenario.close()
        // The app is closed before the server ends the session, so the next launch's refresh runs
        // with a rejected token.
        api.logoutOwner(session)
        launch()
        // The rejection clears the token, the favourites in memory and the stored favourite set.
        waitFor { token() == null }
        assertEquals(emptySet<String>(), viewModel().favoriteSlugs)
        assertNull(preferences().getStringSet("favorite_businesses", null))
        tap("Profilo")
        waitForText("Crea un account")
    }

    @Test
    fun registerShowsServerErrorsAndIgnoresRepeatTaps() {
        openWelcome()
        tap("Crea un account")
        type("Email", "cliente@example.it")
        type("Password", "Password123!")
        type("Conferma password", "Password123!")
        tap("Registrati")
        // The seeded customer's email is already registered, so the server's error shows and the
        // screen stays on registration.
        waitForText("Esiste già un account con questa email.")
        assertEquals(Experience.CustomerRegister, viewModel().experience)
        compose.onNodeWithText("Email").performTextReplacement("doppia@example.it")
        // Two taps before the first reply lands: a second registration would fail as a taken email.
        val click = compose.onNodeWithText("Registrati").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        compose.runOnUiThread { click(); click() }
        waitForText("Controlla la tua email")
        // The sleep and the idle main looper give a second reply time to land and be handled
        // before checking that no error was set.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertNull(viewModel().customer.error)
        // Back from the verify screen's way on: register and login go back to the welcome.
        tap("Vai all’accesso")
        // Back from the login screen returns to the welcome, not to the verify screen.
        Espresso.pressBack()
        waitForText("Crea un account")
        // Back from the welcome leaves the customer area for the visitor experience.
        Espresso.pressBack()
        waitFor { viewModel().experience == Experience.Visitor }
    }
}
