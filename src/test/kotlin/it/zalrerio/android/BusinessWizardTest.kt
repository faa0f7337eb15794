/*
 * Drives the owner's business wizard end to end against the test server, through the Compose UI
 * and the view model. signIn puts a session token into the session preferences before launch and
 * waits for the owner hub with a loaded dashboard. reveal, type and choose scroll the wizard
 * before acting, reaching chips inside a section's own row when a section is given. The tests
 * cover creating in two steps and editing by the seeded owner, the new draft's defaults and
 * category rule, clamped steps with back navigation, and a failed save that keeps the draft.
 */
package it.zalrerio.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ZalreRioApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The business wizard, create and edit in two steps, reached from the owner hub. */
class BusinessWizardTest : AppTest() {
    /** A returning owner with a session: signs in through the API, then starts the app. */
    private fun signIn(email: String, register: Boolean = false) {
        val api = ZalreRioApi(server.baseUrl)
        if (register) api.registerOwner(email, "Password123!", "Password123!")
        // The token is committed before launch, so the app starts with a session already stored;
        // when register is set, the account is created first with the same password the login then
        // uses.
        context.getSharedPreferences("zalrerio_session", 0).edit().putString("token", api.loginOwner(email, "Password123!").token).commit()
        returning("owner")
        launch()
        // Later steps read owner.dashboard, so the wait covers both the hub and a non-null
        // dashboard.
        waitFor { viewModel().experience == Experience.OwnerHub && viewModel().owner.dashboard != null }
    }

    /** Scrolls the wizard to the text; a chip first to its section, then along the section's row. */
    private fun reveal(text: String, section: String? = null) {
        // The first node with a scroll-to-node action is taken as the wizard's outer list.
        val list = compose.onAllNodes(hasScrollToNodeAction())[0]
        if (section != null) {
            // The outer list first brings the section title into view, then the row whose content
            // description equals the section name is scrolled to the chip.
            list.performScrollToNode(hasText(section))
            compose.onNode(hasContentDescription(section)).performScrollToNode(hasText(text))
        }
        // Scrolling the outer list last brings the field or chip into view in both cases.
        list.performScrollToNode(hasText(text))
    }

    /**
     * Reveals the field by its label, then enters the text into it.
     */
    private fun type(field: String, text: String) {
        reveal(field)
        compose.onNodeWithText(field).performTextInput(text)
    }

    /**
     * Reveals a chip or button, optionally inside a section's row, then taps it.
     */
    private fun choose(text: String, section: String? = null) {
        reveal(text, section)
        tap(text)
    }

    /**
     * A freshly registered owner has no business yet, so the hub offers creation; the step header
     * confirms the wizard opened on its first step.
     */
    private fun openWizardForNewOwner(email: String) {
        signIn(email, register = true)
        tap("Crea la tua attività")
        waitForText("PASSO 1 DI 2")
    }

    @Test
    fun ownerCreatesTheBusinessInTwoStepsThenTheSeededOwnerEditsIt() {
        openWizardForNewOwner("nuovo@example.it")
        type("Nome dell’attività", "Caffè Centrale")
        // The main category chips carry an emoji prefix and the secondary row shows plain names,
        // so this text targets the main row.
        choose("☕ Bar", "Categoria principale")
        choose("Pizzerie", "Altre categorie")
        type("Indirizzo", "Via Roma 1")
        choose("Avanti")
        waitForText("PASSO 2 DI 2")
        type("Telefono", "021234567")
        choose("€€€ · Ricercato", "Fascia di prezzo")
        choose("Wi-Fi")
        choose("Cena")
        choose("Salva la scheda")
        waitForText("Attività registrata e già inviata alla revisione.")
        waitForText("Caffè Centrale")
        // The double !! fails the test if the saved business did not reach the dashboard.
        val business = viewModel().owner.dashboard!!.business!!
        assertEquals(Experience.OwnerHub, viewModel().experience)
        // Only one secondary category was picked, so exactly one slug is expected.
        assertEquals(listOf("pizzeria"), business.secondaryCategories.map { it.slug })
        assertEquals("021234567", business.phone)
        assertEquals("€€€", business.priceRange)
        // Lunch was never tapped, so it must stay false while wifi and dinner are on.
        assertTrue(business.wifi && business.dinner && !business.lunch)

        // Closing the scenario ends this app instance before signIn launches again as the seeded
        // owner, who already has a business and needs no registration.
        scenario.close()
        signIn("owner@example.it")
        choose("Scheda attività")
        waitForText("Bar Aurora")
        reveal("Descrizione breve")
        // performTextReplacement replaces the seeded description as a whole instead of adding to
        // it.
        compose.onNodeWithText("Descrizione breve").performTextReplacement("Colazioni e aperitivi in Brera")
        // Step 2 is passed unchanged; saving an existing business reports an update instead of a
        // registration.
        choose("Avanti")
        choose("Salva la scheda")
        waitForText("Scheda aggiornata.")
        assertEquals("Colazioni e aperitivi in Brera", viewModel().owner.dashboard!!.business!!.shortDescription)
    }

    @Test
    fun newBusinessStartsFromDefaultCityAndAccountEmailAndMainCategoryIsNeverSecondary() {
        openWizardForNewOwner("titolare@example.it")
        val model = viewModel()
        // A new draft starts from the default city's values and uses the account's email as public
        // email.
        assertEquals(listOf("milano", "MI", "20121", "titolare@example.it"),
            model.owner.draft.run { listOf(city, province, postalCode, publicEmail) })
        choose("Roma", "Città")
        // Picking another city replaces city, province and postal code together.
        assertEquals(listOf("roma", "RM", "00184"), model.owner.draft.run { listOf(city, province, postalCode) })

        // A secondary category chosen as the main one leaves the secondary ones, and is no longer offered there.
        choose("Ristoranti", "Altre categorie")
        assertEquals(listOf("ristorante"), model.owner.draft.secondaryCategories)
        choose("🍝 Ristoranti", "Categoria principale")
        assertEquals("ristorante", model.owner.draft.category)
        assertEquals(emptyList<String>(), model.owner.draft.secondaryCategories)
        reveal("Altre categorie")
        val secondary = compose.onNode(hasContentDescription("Altre categorie"))
        secondary.performScrollToNode(hasText("Pizzerie"))
        // The scroll must fail because the chip is gone from the row; runCatching turns the thrown
        // assertion into a failed result.
        assertTrue(runCatching { secondary.performScrollToNode(hasText("Ristoranti")) }.isFailure)
    }

    @Test
    fun stepsStayInBoundsAndBackStepsThenClosesKeepingNothing() {
        openWizardForNewOwner("passi@example.it")
        type("Nome dell’attività", "Da chiudere")
        choose("Avanti")
        waitForText("PASSO 2 DI 2")
        val model = viewModel()
        // 5 is past the last step, so the model clamps it to index 1, the second of two steps.
        model.setBusinessWizardStep(5)
        assertEquals(Experience.BusinessWizard(1), model.experience)
        // Back from the second step returns to the first instead of closing.
        Espresso.pressBack()
        waitFor { model.experience == Experience.BusinessWizard(0) }
        // -1 is below the first step and clamps to 0.
        model.setBusinessWizardStep(-1)
        assertEquals(Experience.BusinessWizard(0), model.experience)
        // Back from the first step leaves the wizard for the hub.
        Espresso.pressBack()
        waitFor { model.experience == Experience.OwnerHub }
        tap("Crea la tua attività")
        waitForText("PASSO 1 DI 2")
        // Reopening shows an empty name, so the draft typed earlier was dropped on close.
        assertEquals("", model.owner.draft.name)
    }

    @Test
    fun serverErrorShowsOnTheWizardAndKeepsTheDraft() {
        openWizardForNewOwner("errore@example.it")
        type("Indirizzo", "Via Po 2")
        choose("Avanti")
        type("Telefono", "011555")
        choose("Salva la scheda")
        // The name was never entered, so the save is rejected and its message shows while the
        // wizard stays open.
        waitForText("Il nome è obbligatorio.")
        val model = viewModel()
        assertEquals(Experience.BusinessWizard(1), model.experience)
        // Fields entered before the failed save are still in the draft.
        assertEquals(listOf("Via Po 2", "011555"), model.owner.draft.run { listOf(address, phone) })
        // loading must be cleared after the failure, otherwise the wizard would stay busy.
        assertFalse(model.owner.loading)
    }
}
