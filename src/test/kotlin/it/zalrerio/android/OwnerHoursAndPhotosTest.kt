/*
 * Drives the owner's opening-hours and photo editors through the composed UI against the stub
 * server, then reads back what the server stored. Each test signs in with openFromHub and opens
 * one hub card. The helpers find text fields, scroll the lazy list so rows that are off screen get
 * composed, and click with a wait for idle. Photo tests feed the system picker through pick, which
 * registers the Gallery provider and the picked bytes on the shadow resolver before answering the
 * picker's result, and crop then sets the sliders. stored() uses the token saved at sign-in, so it
 * only works after a successful sign-in.
 */
package it.zalrerio.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import it.zalrerio.android.data.ZalreRioApi
import it.zalrerio.android.security.SecureTokenStore
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Opening hours and special days, photos. */
class OwnerHoursAndPhotosTest : AppTest() {
    /**
     * Seed owner account: it is typed at sign-in and also passed to server.setSubscriptionActive,
     * so both must name the same account.
     */
    private val owner = "owner@example.it"

    /** Signs in as the seed owner and opens a hub card. */
    private fun openFromHub(card: String, ready: String) {
        // A returning owner with no session lands on the welcome screen (see StartTest), which is
        // why the next tap is the existing-account choice.
        returning("owner")
        launch()
        tap("Ho già un account")
        field("Email").performTextReplacement(owner)
        field("Password").performTextReplacement("Password123!")
        tap("Accedi")
        waitForText("Bar Aurora")
        // Hub cards sit in a lazy list, so the card is scrolled into composition before it is
        // tapped, and the editor counts as open only once its ready text shows.
        tapListed(card)
        waitForText(ready)
    }

    /** The last (or first) composed text field showing [text] as label or value. */
    private fun field(text: String, first: Boolean = false) =
        compose.onAllNodes(hasText(text) and hasSetTextAction()).run { if (first) get(0) else onLast() }

    /** Scrolls the screen's lazy list to a text, composing it. */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))

    /**
     * Scrolling first matters because a lazy row that is not composed has no node to tap.
     */
    private fun tapListed(text: String) = scrollTo(text).also { tap(text) }

    /**
     * Waiting for idle after the click lets recomposition and any launched work settle before the
     * next lookup.
     */
    private fun click(node: SemanticsNodeInteraction) = node.performScrollTo().performClick().also { compose.waitForIdle() }

    /**
     * Asks the server directly with the saved token; the !! fails the test at once if sign-in left
     * no token.
     */
    private fun stored() = ZalreRioApi(server.baseUrl).ownerContent(SecureTokenStore(context).read()!!)

    /** The app behind the system picker: names and types what it hands out. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        // Every uri gets the same type, so the picked file always reads as a PNG whatever its
        // bytes are.
        override fun getType(uri: Uri) = "image/png"
        // A one-row cursor with only the display name, taken from the uri's last segment; for
        // three bytes pick builds foto-3.png, so the name shown is foto-3.png.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }

    /** The system picker answers with [bytes] as the picked image. */
    private fun pick(bytes: ByteArray) {
        // The authority "gallery" must match the uri below, or the resolver has no provider for
        // it.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        val uri = Uri.parse("content://gallery/foto-${bytes.size}.png")
        // Reads of this uri on the shadow resolver return these bytes, so the app uploads exactly
        // what the test holds.
        shadowOf(context.contentResolver).registerInputStream(uri, bytes.inputStream())
        tapListed("Scegli una foto")
        // Takes the intent the app started for a result and answers it with RESULT_OK and the uri
        // as data, as the real picker would.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The crop screen's upload button is the sign that the picked image was accepted for
        // cropping.
        waitForText("Carica con questo ritaglio")
    }

    /** Focal x, focal y and zoom, as dragged on their sliders. */
    private fun crop(vararg values: Float) {
        // Sliders are found by their SetProgress action and kept in composition order; the upload
        // test confirms that order is focal x, focal y, zoom.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Value i goes to slider i, so crop(25f, 80f, 175f) is stored as focal_x 25, focal_y 80
        // and crop_zoom 175; sliders past the last value keep their current position.
        values.forEachIndexed { i, value -> sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(value) } }
    }

    @Test
    fun hoursAndSpecialDaysAreEditedSavedAndBackReloadsTheHub() {
        openFromHub("Orari", "Orari settimanali")
        // Seed: every day 00:00-23:59. Monday goes, Tuesday closes at 13:00, Saturday gets a morning.
        click(compose.onAllNodesWithContentDescription("Rimuovi intervallo")[0])
        // With Monday's interval removed, the first field still showing 23:59 is Tuesday's end, so
        // Tuesday closes at 13:00, stored as "1 00:00-13:00".
        field("23:59", first = true).performTextReplacement("13:00")
        tapListed("Aggiungi intervallo")
        // The last "Sab" chip belongs to the interval just added; the expected "5 08:00-12:00"
        // shows Saturday is weekday 5 and keeps its seed all-day interval beside the new one.
        click(compose.onAllNodesWithText("Sab").onLast())
        field("09:00").performTextReplacement("08:00")
        field("18:00").performTextReplacement("12:00")
        // Christmas closed; Christmas Eve with its own hours; a third day added and removed.
        tapListed("Aggiungi giorno speciale")
        field("Data (AAAA-MM-GG)").performTextReplacement("2030-12-25")
        field("Nota").performTextReplacement("Natale")
        tapListed("Aggiungi giorno speciale")
        field("Data (AAAA-MM-GG)").performTextReplacement("2030-12-24")
        // Unchecking all-day closed on the newest special day shows its opening and closing
        // fields.
        click(compose.onAllNodesWithText("Chiuso tutto il giorno").onLast())
        field("Apertura").performTextReplacement("10:00")
        field("Chiusura").performTextReplacement("14:00")
        field("Nota").performTextReplacement("Vigilia")
        tapListed("Aggiungi giorno speciale")
        // Deleting the newest row leaves two special days, so only two are expected on the server.
        click(compose.onAllNodesWithContentDescription("Rimuovi giorno speciale").onLast())
        tapListed("Salva orari")
        waitForText("Orari aggiornati.")

        val saved = stored()
        // Rows are sorted before joining, so the server's order does not matter here: there is no
        // weekday 0, and weekday 5 appears twice.
        assertEquals(
            "1 00:00-13:00|2 00:00-23:59|3 00:00-23:59|4 00:00-23:59|5 00:00-23:59|5 08:00-12:00|6 00:00-23:59",
            saved.openingHours.map { "${it.weekday} ${it.startTime}-${it.endTime}" }.sorted().joinToString("|"),
        )
        // This list is compared unsorted, so the 24th must come back first even though it was
        // entered second; the closed day carries no times.
        assertEquals(
            listOf("2030-12-24 false 10:00-14:00 Vigilia", "2030-12-25 true - Natale"),
            saved.specialHours.map { "${it.date} ${it.closed} ${it.startTime}-${it.endTime} ${it.note}" },
        )

        // What changed meanwhile shows on the hub: back loads it again.
        server.setSubscriptionActive(owner, true)
        // The subscription was switched on after the hub loaded, so a hub showing access proves
        // that going back fetched the dashboard again.
        Espresso.pressBack()
        waitFor { viewModel().experience == Experience.OwnerHub && viewModel().owner.dashboard?.subscription?.hasAccess == true }
    }

    @Test
    fun photoIsPickedCroppedUploadedListedThenDeletedAfterAsking() {
        // "Il bancone del Bar Aurora" is seed photo text; once it shows, the photo list has
        // loaded.
        openFromHub("Foto", "Il bancone del Bar Aurora")
        pick(byteArrayOf(1, 2, 3))
        // The chosen kind decides what gets deleted later: only "cover" and "gallery" are left
        // afterwards.
        tap("Logo")
        field("Testo alternativo").performTextReplacement("Vetrina di sera")
        field("Didascalia").performTextReplacement("La vetrina illuminata")
        crop(30f, 70f, 150f)
        tap("Carica con questo ritaglio")
        waitForText("Immagine caricata.")
        waitForText("La vetrina illuminata")

        // The delete icon is picked by its sibling alt text, so the seed photos' delete icons are
        // not matched.
        click(compose.onNode(hasContentDescription("Elimina") and hasAnySibling(hasText("Vetrina di sera"))))
        waitForText("Eliminare la foto?")
        // While the confirmation is open nothing is deleted; 3 is also the count with no upload at
        // all (see the refused upload in the next test).
        assertEquals(3, stored().images.size)
        tap("Elimina")
        waitForText("Immagine eliminata.")
        assertEquals(listOf("cover", "gallery"), stored().images.map { it.kind })
    }

    @Test
    fun uploadSendsTheChosenValuesAndRefusesImagesOver5MB() {
        openFromHub("Foto", "Il bancone del Bar Aurora")
        // 5 × 1024 × 1024 + 1 = 5,242,881 bytes, one byte over the limit; the app refuses it
        // without sending anything, so the seed's 3 images stay.
        pick(ByteArray(5 * 1024 * 1024 + 1))
        tap("Carica con questo ritaglio")
        waitForText("L’immagine supera il limite di 5 MB.")
        assertEquals(3, stored().images.size)

        // Exactly 5 MB passes; the stub keeps what the upload sent.
        val bytes = ByteArray(5 * 1024 * 1024) { (it % 251).toByte() }
        pick(bytes)
        tap("Copertina")
        field("Testo alternativo").performTextReplacement("Sala interna")
        field("Didascalia").performTextReplacement("I tavoli di legno")
        crop(25f, 80f, 175f)
        tap("Carica con questo ritaglio")
        // Waits on the view model's message rather than on the text, so the raw read below does
        // not race the upload.
        waitFor { viewModel().ownerContent.message == "Immagine caricata." }
        // Reads the raw JSON of owner/content with a bearer token to see the stored fields by
        // their server names (alt_text, focal_x, crop_zoom).
        val images = URL(server.baseUrl + "owner/content/").openConnection()
            .apply { setRequestProperty("Authorization", "Bearer ${SecureTokenStore(context).read()}") }
            .getInputStream().use { JSONObject(it.reader().readText()) }.getJSONArray("images")
        // single throws unless exactly one cover exists, so the new cover must replace the seed
        // one, not sit beside it.
        val cover = (0 until images.length()).map { images.getJSONObject(it) }.single { it.getString("kind") == "cover" }
        assertEquals(
            "Sala interna|I tavoli di legno|25|80|175",
            listOf("alt_text", "caption", "focal_x", "focal_y", "crop_zoom").joinToString("|") { cover.getString(it) },
        )
        // The stored image is fetched from its own url: its type must be the one Gallery reports
        // for every uri, and its bytes must match what was picked.
        val media = URL(cover.getString("url")).openConnection()
        assertEquals("image/png", media.contentType)
        assertArrayEquals(bytes, media.getInputStream().use { it.readBytes() })
    }

    @Test
    fun specialDaysAreSavedAfterTheWeeklyHoursAndAnExpiredSessionEndsEditing() {
        openFromHub("Orari", "Orari settimanali")
        // Monday's end becomes 25:00, an invalid time; the special day gets a date that cannot be
        // parsed.
        field("23:59", first = true).performTextReplacement("25:00")
        tapListed("Aggiungi giorno speciale")
        field("Data (AAAA-MM-GG)").performTextReplacement("dopodomani")
        // A bad weekly time stops both saves.
        tapListed("Salva orari")
        waitForText("Orario non valido", substring = true)
        // Monday still ends at 23:59 on the server, so a bad weekly time blocks both saves before
        // any request.
        assertEquals("23:59", stored().openingHours.first { it.weekday == 0 }.endTime)
        // With the weekly hours right, they are saved before the bad special day is refused.
        scrollTo("25:00")
        field("25:00").performTextReplacement("22:00")
        tapListed("Salva orari")
        waitForText("Data non valida", substring = true)
        val saved = stored()
        // The weekly save runs first and succeeds, and only then is the special day refused, so no
        // special days are stored.
        assertEquals("22:00", saved.openingHours.first { it.weekday == 0 }.endTime)
        assertEquals(emptyList<Any>(), saved.specialHours)
        // A 401 while editing: the server has forgotten every session.
        server.reset()
        tapListed("Salva orari")
        waitForText("La sessione è scaduta. Accedi di nuovo.")
        assertEquals(Experience.OwnerWelcome, viewModel().experience)
        // Besides moving to the welcome screen, a 401 clears the stored token.
        assertNull(SecureTokenStore(context).read())
    }
}
