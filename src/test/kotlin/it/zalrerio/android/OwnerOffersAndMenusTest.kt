/*
 * Exercises the owner's offer editor and the menu, section and item editors through the UI,
 * checking the view model and the stub server's stored content after each step. open signs in,
 * waits for the dashboard and scrolls the hub to a card. The helpers wrap the waits that Compose
 * lookups need: type targets the newest field with a label, icon waits for enough matching icons,
 * chip scrolls its row into view, inDialog waits for a dialog to open and close, and pick answers
 * the system picker with a byte stream of a given size. content() reads the server with the saved
 * token, so it only works after sign-in.
 */
package it.zalrerio.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.security.SecureTokenStore
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The owner's offers, and menus with their sections and items. */
class OwnerOffersAndMenusTest : AppTest() {
    /**
     * Unlike waiting for a text, waiting for a non-null dashboard ensures the hub's data arrived
     * before the card is looked up.
     */
    private fun open(card: String, ready: String) {
        returning("owner")
        launch()
        tap("Ho già un account")
        type("Email", "owner@example.it")
        type("Password", "Password123!")
        tap("Accedi")
        waitFor { viewModel().owner.dashboard != null }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(card))
        tap(card)
        waitForText(ready)
    }

    /**
     * The label appears before its field is usable, and onLast takes the most recently composed
     * field with that label, such as the one in a dialog just opened.
     */
    private fun type(label: String, text: String) {
        waitForText(label)
        compose.onAllNodes(hasText(label) and hasSetTextAction()).onLast().performScrollTo().performTextReplacement(text)
    }

    private fun icon(description: String, index: Int = 0) {
        // Waits until at least index + 1 icons exist; for index 2 that means three.
        waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
        compose.onAllNodesWithContentDescription(description)[index].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** A chip of a row of chips: the row is brought into view first. */
    private fun chip(label: String) {
        waitForText(label)
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(label))).performScrollTo()
        tap(label)
    }

    /** A button of the open dialog, which closes it. */
    private fun inDialog(text: String) {
        // Waits for a dialog, clicks only a button inside it, so a screen button with the same
        // text is never hit, then waits until every dialog has closed.
        waitFor { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        waitFor { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    private fun content() = ZalreRioApi(server.baseUrl).ownerContent(SecureTokenStore(context).read()!!)

    /** The system picker answers with [size] bytes as the picked photo. */
    private fun pick(size: Int) {
        val uri = Uri.parse("content://it.zalrerio.test.picker/offerta-$size")
        // A supplier gives a fresh stream on every read, so the photo can be read more than once;
        // size bytes of zeros are enough, since only the size is checked.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArray(size).inputStream() }
        tap("Scegli una foto")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            // The app must ask for content with ACTION_GET_CONTENT; any other picker intent fails
            // here.
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("Foto scelta:", substring = true)
    }

    @Test
    fun offersAreCreatedWithPhotoAndPeriodEditedAsDraftAndDeletedAfterAsking() {
        open("Offerte", "Crea una nuova offerta")
        tap("Crea una nuova offerta")
        pick(2048)
        type("Titolo", "Spritz a 5 euro")
        type("Prezzo promozionale", "5.00")
        // The week period ends six days after today, a seven-day span counting today.
        chip("Settimana")
        tap("Pubblica offerta")
        waitForText("Offerta salvata.")
        val created = viewModel().ownerContent.data!!.offers.last()
        // The new offer is the last in the list; its period type is stored as "week".
        assertEquals("Spritz a 5 euro" to "week", created.title to created.periodType)
        assertEquals(LocalDate.now().plusDays(6).toString(), created.endsAt)
        // Publishing is the default action here, and the uploaded photo must come back as an image
        // url.
        assertEquals(true, created.published && created.imageUrl != null)
        // Editing the seed offer without a new photo keeps its photo; saved as a draft.
        val seed = viewModel().ownerContent.data!!.offers.first()
        // The first "Modifica" icon belongs to the seed offer, which is first in the list.
        icon("Modifica")
        type("Titolo", "Cappuccino e brioche")
        tap("Salva come bozza")
        waitForText("Offerta salvata.")
        val edited = viewModel().ownerContent.data!!.offers.first()
        // No new photo was picked, so the edited offer keeps the seed's image url while becoming a
        // draft.
        assertEquals(Triple("Cappuccino e brioche", false, seed.imageUrl), Triple(edited.title, edited.published, edited.imageUrl))
        waitForText("Bozza", substring = true)
        icon("Elimina")
        waitForText("Eliminare l’offerta?")
        // The dialog's "Elimina" is clicked, not the icon with the same name behind it.
        inDialog("Elimina")
        waitForText("Offerta eliminata.")
        // Only the offer created above remains, which proves the seed offer was deleted on the
        // server.
        assertEquals(listOf("Spritz a 5 euro"), content().offers.map { it.title })
        Espresso.pressBack()
        waitFor { viewModel().experience == Experience.OwnerHub }
    }

    @Test
    fun photoAndPeriodRulesOfTheOfferEditor() {
        open("Offerte", "Crea una nuova offerta")
        tap("Crea una nuova offerta")
        type("Titolo", "Senza foto")
        // Without a photo a new offer is refused before any request.
        tap("Pubblica offerta")
        waitForText("Scegli una foto per la nuova offerta.")
        // 5 × 1024 × 1024 + 1 bytes is one byte over the limit and is refused the same way.
        pick(5 * 1024 * 1024 + 1)
        tap("Pubblica offerta")
        waitForText("La foto dell’offerta supera il limite di 5 MB.")
        // Neither was sent.
        assertEquals(1, content().offers.size)
        tap("Annulla")
        tap("Crea una nuova offerta")
        type("Titolo", "Su misura")
        val today = LocalDate.now()
        chip("Mese")
        // A month from today ends the day before the same date next month; for example, starting
        // on the 10th it ends on the 9th of the next month.
        waitForText(today.plusMonths(1).minusDays(1).toString())
        chip("Oggi")
        // "Oggi" sets both start and end to today, so two editable fields show today's date.
        assertEquals(2, compose.onAllNodes(hasText(today.toString()) and hasSetTextAction()).fetchSemanticsNodes().size)
        // A custom period keeps the dates typed.
        type("Fine (AAAA-MM-GG)", "2031-12-31")
        // Switching to the custom period after typing keeps the typed end instead of recomputing
        // it.
        chip("Personalizzato")
        waitForText("2031-12-31")
        pick(1024)
        tap("Pubblica offerta")
        waitForText("Offerta salvata.")
        assertEquals("custom" to "2031-12-31", content().offers.last().let { it.periodType to it.endsAt })
    }

    @Test
    fun menusSectionsAndItemsAreCreatedEditedAndDeletedAfterAsking() {
        open("Menù", "Crea un menù")
        tap("Crea un menù")
        type("Nome", "Menù degustazione")
        chip("Pranzo")
        inDialog("Salva")
        waitForText("Menù salvato.")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Menù degustazione"))
        // The summary line reads type · state · section count; a new menu starts published with no
        // sections.
        waitForText("Pranzo · Pubblicato · sezioni: 0")
        tap("Menù degustazione")
        tap("Aggiungi sezione")
        type("Nome", "Antipasti")
        inDialog("Salva")
        waitForText("Sezione salvata.")
        tap("Aggiungi voce")
        type("Nome", "Bruschetta")
        type("Prezzo", "6.50")
        chip("glutine")
        tap("Vegano")
        inDialog("Salva")
        // Built from price, allergens (first letter capitalised) and the vegan flag.
        waitForText("€ 6.50 · Glutine · vegano")
        icon("Modifica voce")
        type("Prezzo", "7.00")
        tap("Prezzo “a partire da”")
        inDialog("Salva")
        // "a partire da" adds the "da" prefix before the price.
        waitForText("da € 7.00 · Glutine · vegano")
        icon("Elimina voce")
        waitForText("Eliminare la voce?")
        inDialog("Elimina")
        waitForText("Voce eliminata.")
        icon("Modifica sezione")
        type("Nome", "Primi")
        inDialog("Salva")
        waitForText("Sezione salvata.")
        icon("Elimina sezione")
        waitForText("Verranno eliminate anche le voci di Primi.")
        inDialog("Elimina")
        waitForText("Sezione eliminata.")
        tap("Tutti i menù")
        waitForText("Crea un menù")
        assertEquals(listOf("Caffetteria", "Aperitivi", "Menù degustazione"), content().menus.map { it.name })
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Menù degustazione"))
        // Picks the "Modifica" button inside this menu's card rather than the first one on screen.
        compose.onNode(hasText("Modifica") and hasAnyAncestor(hasText("Menù degustazione"))).performClick()
        tap("Pubblicato")
        inDialog("Salva")
        // Toggling "Pubblicato" off turns the state into "Nascosto".
        waitForText("Pranzo · Nascosto · sezioni: 0")
        // Back from a menu goes to the list, from the list to the hub.
        tap("Aperitivi")
        waitForText("Tutti i menù")
        Espresso.pressBack()
        waitForText("Crea un menù")
        Espresso.pressBack()
        waitFor { viewModel().experience == Experience.OwnerHub }
    }

    @Test
    fun allergensToggleAndAMenuDeletionTakesItsSectionsAndItems() {
        open("Menù", "Crea un menù")
        tap("Caffetteria")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Brioche alla crema"))
        // Index 2 is the third edit icon; with the list scrolled to the brioche this is its edit
        // button.
        icon("Modifica voce", 2)
        // Seed: glutine, uova, latte.
        chip("uova")
        chip("crostacei")
        chip("glutine")
        // Toggling glutine twice removes it and then adds it again at the end: seed glutine, uova,
        // latte becomes latte, then crostacei, then glutine.
        chip("glutine")
        inDialog("Salva")
        waitFor { viewModel().ownerContent.message == "Voce salvata." }
        val item = content().menus.first().sections.flatMap { it.items }.first { it.name == "Brioche alla crema" }
        // Order matters here: allergens keep the order in which they were switched on.
        assertEquals(listOf("latte", "crostacei", "glutine"), item.allergens)
        Espresso.pressBack()
        // After going back to the menu list, the first "Elimina" belongs to Caffetteria, the first
        // menu.
        compose.onAllNodes(hasText("Elimina"))[0].performClick()
        waitForText("Verranno eliminate anche sezioni e voci di Caffetteria.")
        inDialog("Annulla")
        // Cancelling the dialog leaves both seed menus on the server.
        assertEquals(2, content().menus.size)
        compose.onAllNodes(hasText("Elimina"))[0].performClick()
        inDialog("Elimina")
        waitForText("Menù eliminato.")
        assertEquals(listOf("Aperitivi"), content().menus.map { it.name })
    }

    @Test
    fun anExpiredSessionWhileEditingGoesToTheWelcomeWithItsMessage() {
        open("Offerte", "Crea una nuova offerta")
        icon("Modifica")
        // Editing started with a valid session; the publish that follows gets a 401.
        server.reset() // the server forgets every token
        tap("Pubblica offerta")
        waitForText("La sessione è scaduta. Accedi di nuovo.")
        assertEquals(Experience.OwnerWelcome, viewModel().experience)
        assertNull(SecureTokenStore(context).read())
    }
}
