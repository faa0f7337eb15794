/*
 * Drives the owner area through the UI: sign-up and the verify screen, sign-in, the hub's
 * dashboard actions and entries, the account screen, subscription, logout, and the biometric lock.
 * signIn stores owner mode, launches and signs in from the welcome. tapInHub waits for a loaded
 * dashboard before scrolling to an entry. stopAndStart takes the activity to CREATED and back to
 * RESUMED, and the lock tests watch what this does. token() reads SecureTokenStore, so tests see
 * when the device drops the session, while server changes or resets server state in the middle of
 * a test.
 */
package it.zalrerio.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ApiException
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.security.SecureTokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Owner sign-up and sign-in, hub, account and subscription, biometric lock. */
class OwnerAreaTest : AppTest() {
    /**
     * The seeded owner's email, who owns a business.
     */
    private val owner = "owner@example.it"

    private fun type(label: String, text: String) {
        // Waits for the field first, since it can appear only after a navigation.
        waitForText(label)
        compose.onNodeWithText(label).performTextInput(text)
    }

    private fun signIn(email: String) {
        returning("owner")
        launch()
        tap("Ho già un account")
        type("Email", email)
        type("Password", "Password123!")
        tap("Accedi")
    }

    /** Taps a hub entry, scrolling the hub's list to it first. */
    private fun tapInHub(text: String) {
        // Waiting for the dashboard keeps the scroll from running before the hub's entries exist.
        waitFor { viewModel().experience == Experience.OwnerHub && viewModel().owner.dashboard != null }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        tap(text)
    }

    private fun token() = SecureTokenStore(context).read()

    private fun stopAndStart() {
        // Going down to CREATED stops the activity, and RESUMED starts it again, so the app goes
        // through a stop and a start.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun registerShowsVerifyEmailAndRemembersTheAddressForSignIn() {
        returning("owner")
        launch()
        tap("Registra la tua attività")
        type("Email", "nuova@example.it")
        type("Password", "Segreta123")
        type("Conferma la password", "Segreta123")
        tap("Crea l’account")
        waitForText("Controlla la tua email")
        // The verify experience carries the registered address.
        assertEquals(Experience.VerifyEmail("nuova@example.it"), viewModel().experience)
        tap("Vai all’accesso")
        // The login screen shows the address already filled in.
        waitForText("nuova@example.it")
        // Remembered across a restart, until a sign-in succeeds.
        scenario.close()
        launch()
        tap("Ho già un account")
        waitForText("nuova@example.it")
        // The password reset uses the remembered address, with nothing typed.
        tap("Password dimenticata?")
        waitForText("Se l'indirizzo è registrato", substring = true)
        type("Password", "Segreta123")
        tap("Accedi")
        waitForText("Crea la tua attività")
        // A successful sign-in clears the pending email; the "" default also covers a missing key.
        assertEquals("", preferences().getString("pending_owner_email", ""))
    }

    @Test
    fun hubShowsTheDashboardAndChangesTheBusinessOnTheServer() {
        signIn(owner)
        waitForText("Bar Aurora")
        // The seeded business starts approved and published, with no active plan.
        waitForText("Approvata · Pubblicata")
        waitForText("Abbonamento: Non attivo")
        // Hiding changes only visibility; submitting then changes the status to review.
        tap("Nascondi la scheda")
        waitForText("Scheda nascosta.")
        waitForText("Approvata · Nascosta")
        tap("Invia alla revisione")
        waitForText("Scheda inviata alla revisione.")
        waitForText("In revisione · Nascosta")
        // Each entry must open its screen, and back must return to the hub before the next entry
        // is tapped.
        listOf(
            "Scheda attività" to Experience.BusinessWizard(0), "Foto" to Experience.OwnerImages,
            "Orari" to Experience.OwnerHours, "Menù" to Experience.OwnerMenus, "Offerte" to Experience.OwnerOffers,
            "Attiva l’abbonamento" to Experience.OwnerSubscription,
        ).forEach { (title, screen) ->
            tapInHub(title)
            waitFor { viewModel().experience == screen }
            Espresso.pressBack()
        }
        tapInHub("Modalità visitatore")
        waitFor { viewModel().experience == Experience.Visitor }
    }

    @Test
    fun accountSwitchesTheLockAsksDeletionOpensTheSubscriptionAndLogsOut() {
        signIn(owner)
        waitForText("Bar Aurora")
        compose.onNodeWithContentDescription("Account").performClick()
        // The account screen shows the email and the owner role.
        waitForText(owner)
        waitForText("Titolare")
        // The single toggleable node is the lock switch; turning it on writes
        // owner_biometric_enabled.
        compose.onNode(isToggleable()).performClick()
        assertTrue(preferences().getBoolean("owner_biometric_enabled", false))
        tap("Chiedi la cancellazione dell’account")
        waitForText("Richiesta ricevuta", substring = true)
        Espresso.pressBack()
        // The plan stays as the server says.
        tapInHub("Attiva l’abbonamento")
        waitForText("Non attivo")
        tap("Gestisci l’abbonamento")
        // The manage button starts an external VIEW intent, taken from the shadow application's
        // next started activity.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(viewModel().owner.dashboard!!.subscription!!.manageUrl, opened.dataString)
        Espresso.pressBack()
        // The server's change shows only after the hub refreshes.
        server.setSubscriptionActive(owner, true)
        tapInHub("Aggiorna")
        waitFor { viewModel().owner.dashboard?.subscription?.hasAccess == true }
        // With access granted, the hub shows this entry in place of the activation one.
        tapInHub("Il tuo abbonamento")
        waitForText("Sì, il piano è attivo")
        Espresso.pressBack()
        // Logout: the device forgets at once, the server's session ends after.
        val session = token()!!
        waitFor { viewModel().experience == Experience.OwnerHub }
        compose.onNodeWithContentDescription("Account").performClick()
        tap("Esci")
        // The token is gone right after the tap, before any reply.
        assertNull(token())
        assertEquals(Experience.OwnerWelcome, viewModel().experience)
        // The server-side logout runs after, so it is polled until the old token gets a 401.
        waitFor { (runCatching { ZalreRioApi(server.baseUrl).ownerDashboard(session) }.exceptionOrNull() as? ApiException)?.statusCode == 401 }
    }

    @Test
    fun stoppingLocksTheOwnerAreaAndTheBiometricSuccessUnlocksIt() {
        // The lock is turned on before sign-in, so the first stop and start already locks.
        preferences().edit().putBoolean("owner_biometric_enabled", true).commit()
        signIn(owner)
        waitForText("Bar Aurora")
        stopAndStart()
        // The prompt is asked for on start; Robolectric has no sensor, so it shows nothing.
        waitForText("Sblocca per continuare")
        // The tag is that of the androidx.biometric prompt fragment, which proves the prompt was
        // requested.
        scenario.onActivity { assertTrue(it.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null) }
        tap("Sblocca")
        // What the prompt's success callback runs.
        viewModel().unlockOwnerWithBiometric()
        waitFor { viewModel().experience == Experience.OwnerHub }
        stopAndStart()
        // The password route leaves the lock for the login screen.
        tap("Accedi con la password")
        waitFor { viewModel().experience == Experience.OwnerLogin }
    }

    @Test
    fun customerAccountAtOwnerSignInGoesToTheCustomerArea() {
        signIn("cliente@example.it")
        // A customer account signed in at the owner login goes to the customer area.
        waitFor { viewModel().experience == Experience.CustomerAccount }
        // The preferred mode switches to visitor.
        assertEquals("visitor", preferences().getString("preferred_mode", null))
    }

    @Test
    fun rejectedSessionReturnsToTheWelcomeWithItsMessage() {
        signIn(owner)
        waitForText("Bar Aurora")
        server.reset() // the server forgets every token
        // The refresh meets a rejected token: the welcome shows with the expiry message and the
        // token is cleared.
        tapInHub("Aggiorna")
        waitForText("La sessione è scaduta. Accedi di nuovo.")
        assertEquals(Experience.OwnerWelcome, viewModel().experience)
        assertNull(token())
    }

    @Test
    fun onlyOwnerScreensLockAndOnlyWithTheLockOnAndASession() {
        signIn(owner)
        waitForText("Bar Aurora")
        stopAndStart()
        // With the lock off, a stop and start keeps the hub.
        assertEquals(Experience.OwnerHub, viewModel().experience)
        compose.onNodeWithContentDescription("Account").performClick()
        compose.onNode(isToggleable()).performClick()
        Espresso.pressBack()
        tapInHub("Scheda attività")
        stopAndStart()
        // The wizard counts as an owner screen, so with the lock on it locks.
        assertEquals(Experience.OwnerBiometric, viewModel().experience)
        viewModel().unlockOwnerWithBiometric()
        tapInHub("Modalità visitatore")
        stopAndStart()
        // The visitor experience is not locked.
        assertEquals(Experience.Visitor, viewModel().experience)
        // Back to the owner area with the lock on: the lock comes first; with no session left it leads to the sign-in.
        viewModel().chooseOwner()
        assertEquals(Experience.OwnerBiometric, viewModel().experience)
        SecureTokenStore(context).clear()
        viewModel().unlockOwnerWithBiometric()
        // The unlock finds no session and leads to sign-in instead of the hub.
        assertEquals(Experience.OwnerLogin, viewModel().experience)
    }

    @Test
    fun oneDashboardChangeRunsAtATime() {
        signIn(owner)
        waitForText("Bar Aurora")
        val model = viewModel()
        // Quick repeats while a change runs are dropped: one toggle reaches the server.
        model.toggleBusinessPublished(); model.toggleBusinessPublished(); model.submitBusinessForReview()
        // The business started approved and published. Two toggles would end published and a
        // submission would change the status, so published false with status still approved means
        // only the first call ran.
        waitFor { !model.owner.loading && model.owner.dashboard?.business?.published == false }
        assertEquals("approved", model.owner.dashboard!!.business!!.status)
    }
}
