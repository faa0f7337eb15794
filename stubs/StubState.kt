/*
 * Keeps every record of the stub API in memory and builds each JSON reply from it. load() fills
 * cities, categories, accounts and businesses (with hours, images, offers, menus and ratings) from
 * the seed, and numbers records and seed pictures from one counter that restarts at 1. StubServer
 * resolves a token through account() or owner(), and owner routes then go through ownBusiness().
 * The hours, image, offer, menu and delete calls each return content(), so the client gets the
 * owner's whole refreshed content. Public views hide unpublished businesses, and "open now" and
 * live offers are judged by the JVM's default zone and clock. Notes made by note() feed both the
 * owner's list and the timed account/notifications feed.
 */
package it.zalrerio.stub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** A reply the client turns into ApiException: the status with {"error": message, "code": code}. */
internal class ApiError(val status: Int, val code: String, message: String, val field: String? = null) : Exception(message)

/** A file part of a multipart request (an image or offer photo); fileName is kept but never read. */
internal class Upload(val fileName: String, val mimeType: String, val bytes: ByteArray)

/** Bytes served back under /media/<id>: uploaded images and the solid-colour pictures made for the seed. */
internal class Media(val mimeType: String, val bytes: ByteArray)

/**
 * A user keyed by lower-cased email; role is "owner" or "customer". The password is kept as sent and compared
 * as-is at login, which is enough for a test stub. subscriptionActive changes only via the seed or setSubscription.
 */
internal class Account(val email: String, val password: String, val role: String, val firstName: String, val lastName: String) {
    var subscriptionActive = false
    /** Favourite slugs with their offer-alert flag, in the order they were added. */
    val favorites = LinkedHashMap<String, Boolean>()
}

/** fields holds the business card exactly as the client's BusinessDraft sends it (city and categories by slug). */
internal class Business(val slug: String, val owner: String?, var fields: JSONObject) {
    var status = "draft"
    var published = false
    var verified = false
    var featured = false
    var hours = listOf<JSONObject>()
    var specials = listOf<JSONObject>()
    val images = mutableListOf<JSONObject>()
    val offers = mutableListOf<JSONObject>()
    val menus = mutableListOf<Menu>()
    val ratings = LinkedHashMap<String, Int>()
}

/** A menu of the owner's business: data holds name, kind, description and is_published as the client sent them. */
internal class Menu(val id: Long, var data: JSONObject) {
    val sections = mutableListOf<Section>()
}

/** A menu section: data holds name and description; items are the dishes as JSON, each with its own id. */
internal class Section(val id: Long, var data: JSONObject) {
    val items = mutableListOf<JSONObject>()
}

/**
 * A notification for the owner whose email is owner. action picks the deep link and button label; read is set
 * by markRead. Notes also reach account/notifications when created after the client's since.
 */
internal class Note(
    val id: Long,
    val owner: String,
    val kind: String,
    val action: String,
    val title: String,
    val message: String,
    val createdAt: OffsetDateTime,
) {
    var read = false
}

/** The array's objects as a list; a null array gives an empty list, so optJSONArray results need no check. */
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** The array's strings as a list; a null array gives an empty list, like objects(). */
internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/** Weekday labels indexed by the weekday number the client sends: 0 is Monday, as isOpen assumes. */
private val WEEKDAYS = listOf("Lunedì", "Martedì", "Mercoledì", "Giovedì", "Venerdì", "Sabato", "Domenica")
/** Card fields copied as plain strings into the owner's view of the business; city and category go as objects. */
private val TEXT_KEYS = listOf(
    "name", "short_description", "description", "address", "postal_code", "province", "phone", "whatsapp",
    "public_email", "website", "instagram", "facebook", "just_eat_url", "deliveroo_url", "price_range",
)
/**
 * Fields a complete card needs, with the names listed in "missing". Completion also counts a cover photo and opening
 * hours. saveBusiness rejects only a blank name, city, category or address, so a saved card can still lack these.
 */
private val REQUIRED = listOf(
    "name" to "Nome", "city" to "Città", "category" to "Categoria", "short_description" to "Descrizione breve",
    "description" to "Descrizione", "address" to "Indirizzo", "postal_code" to "CAP", "province" to "Provincia",
    "phone" to "Telefono",
)
/**
 * Service flags and their labels: the keys give the owner's service_flags, the labels the summary's services list.
 * A linked map, so the labels come out in this order.
 */
private val SERVICES = linkedMapOf(
    "accessibility" to "Accessibile", "indoor_seating" to "Posti al chiuso", "outdoor_seating" to "Posti all'aperto",
    "takeaway" to "Asporto", "external_delivery" to "Consegna a domicilio", "wifi" to "Wi-Fi", "pets_allowed" to "Animali ammessi",
)
/** Meal flags and their labels, handled like SERVICES (meal_flags, and appended to services). */
private val MEALS = linkedMapOf("breakfast" to "Colazione", "lunch" to "Pranzo", "aperitif" to "Aperitivo", "dinner" to "Cena")
/** Labels of a business's review status; nothing here approves a business, so "approved" comes only from the seed. */
private val STATUS = mapOf("draft" to "Bozza", "pending" to "In revisione", "approved" to "Approvata")
/** Labels of image kinds for kind_label; a business has one cover and one logo, any number of gallery images. */
private val IMAGE_KINDS = mapOf("cover" to "Copertina", "logo" to "Logo", "gallery" to "Galleria")
/** Labels of menu kinds for kind_label; a kind not listed gets the text label() makes from the key. */
private val MENU_KINDS = mapOf(
    "main" to "Menù principale", "lunch" to "Pranzo", "dinner" to "Cena", "drinks" to "Bevande",
    "wine" to "Carta dei vini", "dessert" to "Dolci",
)
/** Labels of offer period types for period_label; saveOffer derives a missing end date from the type. */
private val PERIODS = mapOf(
    "day" to "Offerta del giorno", "week" to "Offerta della settimana", "weekend" to "Offerta del weekend",
    "month" to "Offerta del mese", "custom" to "Periodo personalizzato",
)
/** Button text of an owner notification, keyed by Note.action. */
private val ACTION_LABELS = mapOf("activation" to "Attiva il piano", "edit_business" to "Completa la scheda", "dashboard" to "Apri la dashboard")
/** Largest image or offer photo keep() accepts, matching the 5 MB in its error message. */
private const val MAX_IMAGE_BYTES = 5 * 1024 * 1024
/** Accepts "9:30" as well as "09:30:00"; saved times are rewritten as HH:MM by time(). */
private val TIME = DateTimeFormatter.ofPattern("H:mm[:ss]")
/** Day-first dates as typed in Italy ("25/12/2026"), accepted besides ISO dates. */
private val ITALIAN_DATE = DateTimeFormatter.ofPattern("d/M/uuuu")

/**
 * The key's label in map, or else the key itself with underscores as spaces and a capital first letter; allergens
 * pass an empty map, so their labels always come from the key.
 */
private fun label(map: Map<String, String>, key: String) = map[key] ?: key.replace('_', ' ').replaceFirstChar { it.uppercase() }

/**
 * The current time cut to whole milliseconds. It stamps notes, offer publication and checked_at, which go out as
 * text and come back as since, so the stamps carry at most milliseconds.
 */
private fun now(): OffsetDateTime = OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS)

/** Reads the date and time forms a client may send; a bare date means its start (or its end). */
internal fun parseInstant(text: String, endOfDay: Boolean = false): Instant? {
    val value = text.trim().replace(' ', 'T')
    if (value.isEmpty()) return null
    val zone = ZoneId.systemDefault()
    fun day(date: LocalDate) = (if (endOfDay) date.atTime(LocalTime.MAX) else date.atStartOfDay()).atZone(zone).toInstant()
    return runCatching { OffsetDateTime.parse(value).toInstant() }
        .recoverCatching { ZonedDateTime.parse(value).toInstant() }
        .recoverCatching { Instant.parse(value) }
        .recoverCatching { LocalDateTime.parse(value).atZone(zone).toInstant() }
        .recoverCatching { day(LocalDate.parse(value)) }
        .recoverCatching { day(LocalDate.parse(value, ITALIAN_DATE)) }
        .getOrNull()
}

/** A 400 for input the request got wrong; field goes into the reply, but the client reads only error and code. */
private fun bad(code: String, message: String, field: String? = null) = ApiError(400, code, message, field)

/** A 404 "not_found"; also used for what exists but is hidden from the caller, such as an unpublished business. */
private fun notFound(message: String) = ApiError(404, "not_found", message)

/** The whole server state. Every member is called with the instance's monitor held. */
internal class StubState(private val origin: String) {
    private var nextId = 1L
    private val cities = mutableListOf<JSONObject>()
    private val categories = mutableListOf<JSONObject>()
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val businesses = mutableListOf<Business>()
    private val notes = mutableListOf<Note>()
    private val media = HashMap<Long, Media>()

    private fun id() = nextId++

    fun load(seedFile: File) {
        // The id counter restarts here, so an id kept from before a reset can name a different
        // record afterwards.
        nextId = 1
        listOf(cities, categories, businesses, notes).forEach { it.clear() }
        accounts.clear(); tokens.clear(); media.clear()
        val seed = JSONObject(seedFile.readText())
        cities += seed.getJSONArray("cities").objects()
        categories += seed.getJSONArray("categories").objects()
        seed.getJSONArray("accounts").objects().forEach { a ->
            val account = Account(a.getString("email"), a.getString("password"), a.getString("role"), a.optString("first_name"), a.optString("last_name"))
            account.subscriptionActive = a.optBoolean("subscription_active")
            a.optJSONObject("favorites")?.let { favorites -> favorites.keys().forEach { account.favorites[it] = favorites.getBoolean(it) } }
            accounts[account.email] = account
            if (account.role == "owner") welcomeOwner(account)
        }
        seed.getJSONArray("businesses").objects().forEach { b ->
            val business = Business(b.getString("slug"), b.optString("owner").ifBlank { null }, b)
            business.status = b.optString("status", "approved")
            business.published = b.optBoolean("is_published", true)
            business.verified = b.optBoolean("is_verified")
            business.featured = b.optBoolean("is_featured")
            business.hours = b.optJSONArray("opening_hours").objects().flatMap { h ->
                (0 until h.getJSONArray("weekdays").length()).map { i ->
                    JSONObject().put("id", id()).put("weekday", h.getJSONArray("weekdays").getInt(i))
                        .put("start_time", h.getString("start_time")).put("end_time", h.getString("end_time"))
                }
            }
            b.optJSONArray("images").objects().forEach { image ->
                business.images += JSONObject(image.toString()).put("id", id()).put("media", colorImage(image.getString("color")))
            }
            b.optJSONArray("offers").objects().forEach { offer ->
                business.offers += JSONObject(offer.toString()).put("id", id()).put("is_published", true)
                    .put("starts_at", offer.optString("starts_at", "2000-01-01T00:00:00Z"))
                    .put("ends_at", offer.optString("ends_at", "2099-12-31T23:59:00Z"))
                    .put("published_at", offer.optString("published_at", "2000-01-01T00:00:00Z"))
                    .put("media", colorImage(offer.getString("color")))
            }
            b.optJSONArray("menus").objects().forEach { m ->
                val menu = Menu(id(), m).also { business.menus += it }
                m.getJSONArray("sections").objects().forEach { s ->
                    val section = Section(id(), s).also { menu.sections += it }
                    s.getJSONArray("items").objects().forEach { section.items += JSONObject(it.toString()).put("id", id()) }
                }
            }
            b.optJSONObject("ratings")?.let { ratings -> ratings.keys().forEach { business.ratings[it] = ratings.getInt(it) } }
            businesses += business
        }
    }

    /** A small solid-colour PNG, so seed pictures load from this server like uploaded ones. */
    private fun colorImage(hex: String): Long {
        val image = BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB)
        val rgb = hex.removePrefix("#").toInt(16)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return id().also { media[it] = Media("image/png", out.toByteArray()) }
    }

    fun media(id: Long?): Media? = media[id]

    // ---- accounts -------------------------------------------------------------------------

    fun account(token: String?): Account {
        if (token.isNullOrBlank()) throw ApiError(401, "not_authenticated", "Accedi per continuare.")
        return tokens[token]?.let { accounts[it] } ?: throw ApiError(401, "invalid_token", "Sessione scaduta: accedi di nuovo.")
    }

    fun owner(token: String?): Account = account(token).also {
        if (it.role != "owner") throw ApiError(403, "not_owner", "Quest'area è riservata ai titolari di un'attività.")
    }

    fun ownBusiness(account: Account): Business = businesses.firstOrNull { it.owner == account.email }
        ?: throw bad("no_business", "Crea prima la scheda della tua attività.")

    fun register(body: JSONObject): JSONObject {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        val role = body.optString("account_type", "owner")
        when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> throw bad("invalid_email", "Inserisci un indirizzo email valido.", "email")
            password.length < 8 -> throw bad("weak_password", "La password deve avere almeno 8 caratteri.", "password")
            password != body.optString("password_confirmation") ->
                throw bad("password_mismatch", "Le due password non coincidono.", "password_confirmation")
            !body.optBoolean("accept_terms") -> throw bad("terms_required", "Per registrarti devi accettare i termini del servizio.", "accept_terms")
            role != "owner" && role != "customer" -> throw bad("invalid_account_type", "Tipo di account non valido.", "account_type")
            email in accounts -> throw bad("email_taken", "Esiste già un account con questa email.", "email")
        }
        // No confirmation state is stored. login never checks one, so a new account can sign in at
        // once even though the reply asks the user to confirm the address first.
        val account = Account(email, password, role, "", "")
        accounts[email] = account
        if (role == "owner") welcomeOwner(account)
        return JSONObject().put("email", email).put("message", "Account creato per $email. Conferma l'indirizzo email, poi accedi.")
    }

    private fun welcomeOwner(account: Account) = note(
        account.email, "subscription", "activation", "Attiva il tuo piano",
        "Attiva l'abbonamento per mostrare la tua attività ai clienti della tua città.",
    )

    fun login(body: JSONObject): JSONObject {
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.password != body.optString("password")) {
            throw bad("invalid_credentials", "Email o password non corretti.")
        }
        // Tokens never expire here. One stays valid until logout removes it or load() clears every
        // token on reset.
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = account.email
        return dashboard(account).put("token", token).put("customer", customerState(account))
    }

    fun logout(token: String?): JSONObject {
        account(token)
        tokens.remove(token)
        return message("Sei uscito dal tuo account.")
    }

    fun passwordReset(body: JSONObject): JSONObject {
        if (body.optString("email").isBlank()) throw bad("missing_field", "Inserisci la tua email.", "email")
        // No mail is sent. The same message comes back whether or not the address belongs to an
        // account; only a blank email is rejected.
        return message("Se l'indirizzo è registrato riceverai un'email con le istruzioni per reimpostare la password.")
    }

    fun message(text: String): JSONObject = JSONObject().put("message", text)

    fun setSubscription(email: String, active: Boolean) {
        val account = accounts[email.lowercase()] ?: throw IllegalArgumentException("Account sconosciuto: $email")
        account.subscriptionActive = active
        if (active) note(email, "subscription", "dashboard", "Abbonamento attivo", "Il tuo piano è attivo: la scheda può essere pubblicata.")
    }

    private fun accountJson(account: Account) = JSONObject()
        .put("email", account.email).put("first_name", account.firstName).put("last_name", account.lastName)
        .put("role", account.role).put("role_label", if (account.role == "owner") "Titolare" else "Cliente")

    fun customerState(account: Account): JSONObject = JSONObject()
        .put("account", accountJson(account))
        .put(
            "favorites",
            JSONArray(
                account.favorites.mapNotNull { (slug, alerts) ->
                    businesses.firstOrNull { it.slug == slug }?.let { JSONObject().put("business", summary(it)).put("notifications_enabled", alerts) }
                },
            ),
        )

    fun dashboard(account: Account): JSONObject {
        val business = businesses.firstOrNull { it.owner == account.email }
        // No billing provider is asked. The status is "active" only when the seed or
        // setSubscriptionActive set the flag, and current_period_end is simply thirty days from
        // today.
        val subscription = if (account.role != "owner") JSONObject.NULL else JSONObject()
            .put("status", if (account.subscriptionActive) "active" else "unpaid")
            .put("status_label", if (account.subscriptionActive) "Attivo" else "Non attivo")
            .put("has_access", account.subscriptionActive)
            .put("current_period_end", if (account.subscriptionActive) LocalDate.now().plusDays(30).toString() else JSONObject.NULL)
            .put("manage_url", origin + "billing/")
        return JSONObject()
            .put("account", accountJson(account))
            .put("business", business?.let { ownerBusiness(it) } ?: JSONObject.NULL)
            .put("subscription", subscription)
            .put("catalog", catalog())
            .put("notification_unread_count", notes.count { it.owner == account.email && !it.read })
    }

    // ---- public catalogue -----------------------------------------------------------------

    fun catalog(): JSONObject = JSONObject().put("cities", JSONArray(cities)).put("categories", JSONArray(categories))

    private fun city(slug: String) = cities.first { it.getString("slug") == slug }

    private fun category(slug: String) = categories.first { it.getString("slug") == slug }

    private fun secondary(fields: JSONObject) = JSONArray(
        fields.optJSONArray("secondary_categories").strings().mapNotNull { slug -> categories.firstOrNull { it.getString("slug") == slug } },
    )

    private fun webUrl(business: Business) = "https://localguide.example/attivita/${business.slug}"

    private fun mediaUrl(item: JSONObject): Any = if (item.has("media")) origin + "media/" + item.getLong("media") else JSONObject.NULL

    private fun imageJson(image: JSONObject): JSONObject = JSONObject()
        .put("id", image.getLong("id")).put("kind", image.getString("kind")).put("kind_label", label(IMAGE_KINDS, image.getString("kind")))
        .put("url", mediaUrl(image)).put("thumbnail_url", mediaUrl(image))
        .put("alt_text", image.optString("alt_text")).put("caption", image.optString("caption"))
        .put("focal_x", image.opt("focal_x")).put("focal_y", image.opt("focal_y")).put("crop_zoom", image.opt("crop_zoom"))

    private fun average(business: Business) =
        if (business.ratings.isEmpty()) 0.0 else Math.round(business.ratings.values.average() * 10) / 10.0

    /** Open at this moment by the local clock: today's special day if any, else the weekly hours. */
    private fun isOpen(business: Business): Boolean {
        val now = LocalDateTime.now()
        val special = business.specials.firstOrNull { it.getString("date") == now.toLocalDate().toString() }
        val periods = when {
            special == null -> business.hours.filter { it.getInt("weekday") == now.dayOfWeek.value - 1 }
            special.getBoolean("is_closed") -> return false
            else -> listOf(special)
        }
        val minute = now.hour * 60 + now.minute
        return periods.any { p ->
            val start = LocalTime.parse(p.getString("start_time"), TIME).let { it.hour * 60 + it.minute }
            val end = LocalTime.parse(p.getString("end_time"), TIME).let { it.hour * 60 + it.minute }
            if (start <= end) minute in start..end else minute >= start || minute <= end
        }
    }

    /** Published and running at some moment between now and the end of today. */
    private fun live(offer: JSONObject): Boolean {
        if (!offer.optBoolean("is_published")) return false
        val endOfToday = LocalDate.now().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant()
        val start = parseInstant(offer.optString("starts_at")) ?: Instant.MIN
        val end = parseInstant(offer.optString("ends_at"), endOfDay = true) ?: Instant.MAX
        return start <= endOfToday && end >= Instant.now()
    }

    private fun summary(business: Business): JSONObject {
        val f = business.fields
        val cover = business.images.firstOrNull { it.getString("kind") == "cover" } ?: business.images.firstOrNull { it.getString("kind") != "logo" }
        val logo = business.images.firstOrNull { it.getString("kind") == "logo" }
        val fullAddress = listOf(f.optString("address"), "${f.optString("postal_code")} ${city(f.getString("city")).getString("name")}".trim())
            .filter { it.isNotBlank() }.joinToString(", ") + f.optString("province").let { if (it.isBlank()) "" else " ($it)" }
        return JSONObject()
            .put("slug", business.slug).put("name", f.optString("name")).put("short_description", f.optString("short_description"))
            .put("address", f.optString("address")).put("full_address", fullAddress)
            .put("city", city(f.getString("city"))).put("category", category(f.getString("category")))
            .put("secondary_categories", secondary(f)).put("price_range", f.optString("price_range"))
            .put("is_verified", business.verified).put("is_featured", business.featured).put("is_open", isOpen(business))
            .put("rating_average", average(business)).put("rating_count", business.ratings.size)
            .put("services", JSONArray((SERVICES + MEALS).filterKeys { f.optBoolean(it) }.values))
            .put("cover", cover?.let { imageJson(it) } ?: JSONObject.NULL)
            .put("logo", logo?.let { imageJson(it) } ?: JSONObject.NULL)
            .put("web_url", webUrl(business))
    }

    private fun publicBusiness(slug: String) =
        businesses.firstOrNull { it.slug == slug && it.published } ?: throw notFound("Attività non trovata.")

    fun businesses(query: Map<String, String>): JSONObject {
        val text = query["q"].orEmpty().trim().lowercase()
        val found = businesses.filter { b ->
            val f = b.fields
            val categorySlugs = listOf(f.getString("category")) + f.optJSONArray("secondary_categories").strings()
            val haystack = listOf(f.optString("name"), f.optString("short_description"), f.optString("description")) +
                categorySlugs.mapNotNull { slug -> categories.firstOrNull { it.getString("slug") == slug }?.getString("name") }
            b.published &&
                (query["city"] == null || f.getString("city") == query["city"]) &&
                (query["category"] == null || query["category"] in categorySlugs) &&
                (query["open"] != "1" || isOpen(b)) &&
                (query["offer"] != "1" || b.offers.any { live(it) }) &&
                (text.isEmpty() || haystack.any { it.lowercase().contains(text) })
        }
        val ordered = when (query["order"]) {
            "name" -> found.sortedBy { it.fields.optString("name").lowercase() }
            "rating" -> found.sortedByDescending { average(it) }
            else -> found.sortedWith(compareByDescending<Business> { it.featured }.thenByDescending { average(it) }.thenBy { it.fields.optString("name") })
        }
        val size = (query["page_size"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        return JSONObject().put("count", ordered.size).put("results", JSONArray(ordered.take(size).map { summary(it) }))
    }

    private fun itemJson(item: JSONObject): JSONObject = JSONObject(item.toString())
        .put("image_url", JSONObject.NULL)
        .put("allergens", item.optJSONArray("allergens") ?: JSONArray())
        .put("allergen_labels", JSONArray(item.optJSONArray("allergens").strings().map { label(emptyMap(), it) }))
        .put("price_from", item.optBoolean("price_from")).put("vegetarian", item.optBoolean("vegetarian"))
        .put("vegan", item.optBoolean("vegan")).put("gluten_free", item.optBoolean("gluten_free"))
        .put("spicy", item.optBoolean("spicy")).put("is_available", item.optBoolean("is_available", true))

    private fun menuJson(menu: Menu, public: Boolean): JSONObject = JSONObject()
        .put("id", menu.id).put("name", menu.data.getString("name")).put("kind", menu.data.optString("kind", "main"))
        .put("kind_label", label(MENU_KINDS, menu.data.optString("kind", "main"))).put("description", menu.data.optString("description"))
        .put("is_published", menu.data.optBoolean("is_published", true))
        .put(
            "sections",
            JSONArray(
                menu.sections.map { s ->
                    JSONObject().put("id", s.id).put("name", s.data.getString("name")).put("description", s.data.optString("description"))
                        .put("items", JSONArray(s.items.filter { !public || it.optBoolean("is_available", true) }.map { itemJson(it) }))
                },
            ),
        )

    private fun offerJson(business: Business, offer: JSONObject, forOwner: Boolean): JSONObject {
        val json = JSONObject().put("id", offer.getLong("id"))
        listOf("title", "description", "starts_at", "ends_at", "conditions", "limited_availability").forEach { json.put(it, offer.optString(it)) }
        listOf("promotional_price", "previous_price").forEach { json.put(it, offer.optString(it).ifBlank { null } ?: JSONObject.NULL) }
        val period = offer.optString("period_type", "custom")
        json.put("period_type", period).put("period_label", label(PERIODS, period)).put("image_url", mediaUrl(offer))
        return if (forOwner) {
            // is_moderated is fixed to true, so the owner sees every offer as moderated as soon as
            // it is saved.
            json.put("is_published", offer.optBoolean("is_published")).put("is_moderated", true).put("is_active", live(offer))
        } else {
            val f = business.fields
            json.put("web_url", webUrl(business)).put(
                "business",
                JSONObject().put("slug", business.slug).put("name", f.getString("name"))
                    .put("city", city(f.getString("city"))).put("category", category(f.getString("category"))),
            )
        }
    }

    private fun hourJson(hour: JSONObject) = JSONObject(hour.toString()).put("weekday_label", WEEKDAYS[hour.getInt("weekday")])

    private fun sortedHours(business: Business) =
        business.hours.sortedWith(compareBy({ it.getInt("weekday") }, { LocalTime.parse(it.getString("start_time"), TIME) }))

    fun detail(slug: String): JSONObject {
        val business = publicBusiness(slug)
        val f = business.fields
        val json = summary(business).put("description", f.optString("description"))
        listOf("phone", "whatsapp", "public_email", "website", "instagram", "facebook", "just_eat_url", "deliveroo_url")
            .forEach { json.put(it, f.optString(it)) }
        return json
            .put("gallery", JSONArray(business.images.filter { it.getString("kind") != "logo" }.map { imageJson(it) }))
            .put("opening_hours", JSONArray(sortedHours(business).map { hourJson(it) }))
            .put("menus", JSONArray(business.menus.filter { it.data.optBoolean("is_published", true) }.map { menuJson(it, public = true) }))
            .put("offers", JSONArray(business.offers.filter { live(it) }.map { offerJson(business, it, forOwner = false) }))
    }

    fun offers(query: Map<String, String>): JSONObject {
        val today = query["when"] == "today"
        val found = businesses.filter { it.published && (query["city"] == null || it.fields.getString("city") == query["city"]) }
            .flatMap { b -> b.offers.filter { if (today) live(it) else it.optBoolean("is_published") }.map { b to it } }
            .sortedBy { (_, o) -> parseInstant(o.optString("ends_at"), endOfDay = true) ?: Instant.MAX }
        val size = (query["page_size"]?.toIntOrNull() ?: 12).coerceIn(1, 100)
        return JSONObject().put("count", found.size).put("results", JSONArray(found.take(size).map { (b, o) -> offerJson(b, o, forOwner = false) }))
    }

    // ---- visitor actions ------------------------------------------------------------------

    fun rate(account: Account, slug: String, body: JSONObject): JSONObject {
        val business = publicBusiness(slug)
        val score = body.optInt("score")
        if (score !in 1..5) throw bad("invalid_score", "Il voto deve essere compreso tra 1 e 5.", "score")
        business.ratings[account.email] = score
        return JSONObject().put("slug", slug).put("score", score)
            .put("rating_average", average(business)).put("rating_count", business.ratings.size)
    }

    fun favorite(account: Account, slug: String, body: JSONObject): JSONObject {
        publicBusiness(slug)
        if (body.optBoolean("favorite")) account.favorites[slug] = body.optBoolean("notifications_enabled") else account.favorites.remove(slug)
        return JSONObject().put("slug", slug).put("favorite", slug in account.favorites)
            .put("notifications_enabled", account.favorites[slug] ?: false)
    }

    /**
     * Updates published after since, up to now: offers of favourites with alerts on, and for an
     * owner the owner's own notifications. A blank since means "from now on", so nothing old.
     */
    fun notifications(account: Account, since: String): JSONObject {
        val checkedAt = now()
        val from = if (since.isBlank()) checkedAt.toInstant() else parseInstant(since) ?: throw bad("invalid_since", "Data di controllo non valida.", "since")
        fun fresh(at: Instant) = at > from && at <= checkedAt.toInstant()
        val results = account.favorites.filterValues { it }.keys.mapNotNull { slug -> businesses.firstOrNull { it.slug == slug && it.published } }
            .flatMap { b ->
                b.offers.filter { live(it) && fresh(parseInstant(it.getString("published_at"))!!) }.map { offer ->
                    JSONObject().put("id", offer.getLong("id")).put("kind", "new_offer")
                        .put("title", "Nuova offerta da ${b.fields.getString("name")}").put("message", offer.getString("title"))
                        .put("action", "business").put("action_url", webUrl(b))
                        .put("business_slug", b.slug).put("business_name", b.fields.getString("name")).put("business_url", webUrl(b))
                        .put("offer_id", offer.getLong("id")).put("published_at", offer.getString("published_at"))
                }
            }.toMutableList()
        if (account.role == "owner") {
            val own = businesses.firstOrNull { it.owner == account.email }
            notes.filter { it.owner == account.email && fresh(it.createdAt.toInstant()) }.forEach { note ->
                results += JSONObject().put("id", note.id).put("kind", note.kind).put("title", note.title).put("message", note.message)
                    .put("action", note.action).put("action_url", deepLink(note))
                    .put("business_slug", own?.slug.orEmpty()).put("business_name", own?.fields?.optString("name").orEmpty())
                    .put("business_url", deepLink(note)).put("offer_id", 0).put("published_at", note.createdAt.toString())
            }
        }
        return JSONObject().put("checked_at", checkedAt.toString()).put("results", JSONArray(results))
    }

    // ---- owner notifications --------------------------------------------------------------

    private fun note(owner: String, kind: String, action: String, title: String, message: String) {
        notes += Note(id(), owner, kind, action, title, message, now())
    }

    private fun deepLink(note: Note) =
        if (note.action == "activation") "zalrerio://owner/activation?notification=${note.id}" else "zalrerio://owner?notification=${note.id}"

    private fun unread(account: Account) = JSONObject().put("unread_count", notes.count { it.owner == account.email && !it.read })

    fun ownerNotifications(account: Account): JSONObject = unread(account).put(
        "results",
        JSONArray(
            notes.filter { it.owner == account.email }.sortedByDescending { it.id }.map { n ->
                JSONObject().put("id", n.id).put("kind", n.kind).put("title", n.title).put("message", n.message)
                    .put("action", n.action).put("action_label", label(ACTION_LABELS, n.action)).put("deep_link", deepLink(n))
                    .put("created_at", n.createdAt.toString()).put("is_read", n.read)
            },
        ),
    )

    fun markRead(account: Account, id: Long): JSONObject {
        val note = notes.firstOrNull { it.id == id && it.owner == account.email } ?: throw notFound("Notifica non trovata.")
        note.read = true
        return unread(account)
    }

    // ---- owner business -------------------------------------------------------------------

    private fun ownerBusiness(business: Business): JSONObject {
        val f = business.fields
        val json = JSONObject()
        TEXT_KEYS.forEach { json.put(it, f.optString(it)) }
        val missing = REQUIRED.filter { f.optString(it.first).isBlank() }.map { it.second } +
            listOfNotNull(
                "Foto di copertina".takeIf { business.images.none { it.getString("kind") == "cover" } },
                "Orari di apertura".takeIf { business.hours.isEmpty() },
            )
        val total = REQUIRED.size + 2
        return json.put("slug", business.slug)
            .put("city", city(f.getString("city"))).put("category", category(f.getString("category")))
            .put("secondary_categories", secondary(f))
            .put("service_flags", JSONObject().apply { SERVICES.keys.forEach { put(it, f.optBoolean(it)) } })
            .put("meal_flags", JSONObject().apply { MEALS.keys.forEach { put(it, f.optBoolean(it)) } })
            .put("status", business.status).put("status_label", label(STATUS, business.status))
            .put("is_published", business.published)
            .put("completion", (total - missing.size) * 100 / total).put("missing", JSONArray(missing))
    }

    /** Creates the owner's business (sent to review at once) or updates it; the slug never changes. */
    fun saveBusiness(account: Account, body: JSONObject): JSONObject {
        listOf(
            "name" to "Il nome è obbligatorio.", "city" to "La città è obbligatoria.",
            "category" to "La categoria è obbligatoria.", "address" to "L'indirizzo è obbligatorio.",
        ).forEach { (key, text) -> if (body.optString(key).isBlank()) throw bad("missing_field", text, key) }
        if (cities.none { it.getString("slug") == body.getString("city") }) throw bad("invalid_city", "Città non disponibile.", "city")
        if (categories.none { it.getString("slug") == body.getString("category") }) throw bad("invalid_category", "Categoria non valida.", "category")
        val fields = JSONObject(body.toString())
        val existing = businesses.firstOrNull { it.owner == account.email }
        val business = existing ?: Business(uniqueSlug(body.getString("name")), account.email, fields).also { businesses += it }
        business.fields = fields
        if (existing == null) submit(business)
        return JSONObject().put("business", ownerBusiness(business))
    }

    private fun uniqueSlug(name: String): String {
        val base = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "attivita" }
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { slug -> businesses.none { it.slug == slug } }
    }

    fun submit(business: Business): JSONObject {
        // Nothing in this stub moves a business from "pending" to "approved"; "approved" comes
        // only from the seed.
        business.status = "pending"
        note(
            business.owner!!, "review", "edit_business", "Scheda inviata alla revisione",
            "Controlleremo la scheda di ${business.fields.getString("name")}. Intanto puoi completarla con foto, orari e menù.",
        )
        return JSONObject().put("message", "Scheda inviata alla revisione.").put("business", ownerBusiness(business))
    }

    fun togglePublished(business: Business): JSONObject {
        business.published = !business.published
        val name = business.fields.getString("name")
        if (business.published) {
            note(business.owner!!, "business", "dashboard", "Scheda pubblicata", "$name è ora visibile ai clienti.")
        } else {
            note(business.owner!!, "business", "dashboard", "Scheda nascosta", "$name non è più visibile ai clienti.")
        }
        return JSONObject().put("is_published", business.published).put("business", ownerBusiness(business))
    }

    // ---- owner content --------------------------------------------------------------------

    fun content(business: Business): JSONObject = JSONObject()
        .put("opening_hours", JSONArray(sortedHours(business).map { hourJson(it) }))
        .put("special_hours", JSONArray(business.specials.sortedBy { it.getString("date") }))
        .put("images", JSONArray(business.images.map { imageJson(it) }))
        .put("offers", JSONArray(business.offers.map { offerJson(business, it, forOwner = true) }))
        .put("menus", JSONArray(business.menus.map { menuJson(it, public = false) }))

    private fun time(value: String, field: String): String = runCatching { LocalTime.parse(value.trim(), TIME) }.getOrNull()
        ?.let { "%02d:%02d".format(it.hour, it.minute) }
        ?: throw bad("invalid_time", "Orario non valido: \"$value\". Usa il formato HH:MM.", field)

    fun saveHours(business: Business, body: JSONObject): JSONObject {
        business.hours = body.getJSONArray("periods").objects().map { p ->
            val day = p.getInt("weekday")
            if (day !in 0..6) throw bad("invalid_weekday", "Giorno della settimana non valido.", "weekday")
            JSONObject().put("id", id()).put("weekday", day)
                .put("start_time", time(p.getString("start_time"), "start_time")).put("end_time", time(p.getString("end_time"), "end_time"))
        }
        return content(business)
    }

    fun saveSpecialHours(business: Business, body: JSONObject): JSONObject {
        business.specials = body.getJSONArray("specials").objects().map { s ->
            val text = s.optString("date").trim()
            val date = runCatching { LocalDate.parse(text) }.recoverCatching { LocalDate.parse(text, ITALIAN_DATE) }.getOrNull()
                ?: throw bad("invalid_date", "Data non valida: \"$text\".", "date")
            val closed = s.optBoolean("is_closed", true)
            JSONObject().put("id", id()).put("date", date.toString()).put("is_closed", closed)
                .put("start_time", if (closed) "" else time(s.optString("start_time"), "start_time"))
                .put("end_time", if (closed) "" else time(s.optString("end_time"), "end_time"))
                .put("note", s.optString("note"))
        }
        return content(business)
    }

    private fun keep(upload: Upload): Long {
        if (upload.bytes.size > MAX_IMAGE_BYTES) throw bad("image_too_large", "L'immagine supera il limite di 5 MB.", "image")
        // The bytes stay in memory under the new id and are served back at /media/<id>. A part
        // sent without a content type is served as image/jpeg.
        return id().also { media[it] = Media(upload.mimeType.ifBlank { "image/jpeg" }, upload.bytes) }
    }

    fun uploadImage(business: Business, form: Map<String, String>, files: Map<String, Upload>): JSONObject {
        val upload = files["image"]?.takeIf { it.bytes.isNotEmpty() } ?: throw bad("image_required", "Scegli un'immagine da caricare.", "image")
        val kind = form["kind"].orEmpty().ifBlank { "gallery" }
        val mediaId = keep(upload)
        // A business has one cover and one logo: a new one replaces the old.
        if (kind == "cover" || kind == "logo") business.images.filter { it.getString("kind") == kind }.forEach { dropImage(business, it) }
        business.images += JSONObject().put("id", id()).put("kind", kind).put("media", mediaId)
            .put("alt_text", form["alt_text"].orEmpty()).put("caption", form["caption"].orEmpty())
            .put("focal_x", form["focal_x"]?.toIntOrNull()).put("focal_y", form["focal_y"]?.toIntOrNull()).put("crop_zoom", form["crop_zoom"]?.toIntOrNull())
        return content(business)
    }

    private fun dropImage(business: Business, image: JSONObject) {
        business.images.remove(image)
        media.remove(image.getLong("media"))
    }

    /** Create (image required) or update (image optional) an offer from the client's multipart form. */
    fun saveOffer(business: Business, form: Map<String, String>, files: Map<String, Upload>): JSONObject {
        val existing = form["id"]?.toLongOrNull()?.let { id -> business.offers.firstOrNull { it.getLong("id") == id } ?: throw notFound("Offerta non trovata.") }
        if (form["title"].isNullOrBlank()) throw bad("missing_field", "Il titolo dell'offerta è obbligatorio.", "title")
        val upload = files["image"]?.takeIf { it.bytes.isNotEmpty() }
        if (upload == null && existing?.has("media") != true) throw bad("image_required", "Aggiungi una foto all'offerta.", "image")
        val type = form["period_type"].orEmpty().ifBlank { "day" }
        val today = LocalDate.now()
        val startsAt = form["starts_at"].orEmpty().trim().ifBlank { today.toString() }
        val endsAt = form["ends_at"].orEmpty().trim().ifBlank {
            when (type) {
                "week" -> today.plusDays(6)
                "weekend" -> today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
                "month" -> today.plusMonths(1).minusDays(1)
                else -> today
            }.toString()
        }
        val start = parseInstant(startsAt) ?: throw bad("invalid_date", "Data di inizio non valida.", "starts_at")
        val end = parseInstant(endsAt, endOfDay = true) ?: throw bad("invalid_date", "Data di fine non valida.", "ends_at")
        if (end < start) throw bad("invalid_period", "La fine dell'offerta deve seguire l'inizio.", "ends_at")
        val mediaId = upload?.let { keep(it) }
        val offer = existing ?: JSONObject().put("id", id()).also { business.offers += it }
        listOf("title", "description", "promotional_price", "previous_price", "conditions", "limited_availability")
            .forEach { offer.put(it, form[it].orEmpty().trim()) }
        offer.put("period_type", type).put("starts_at", startsAt).put("ends_at", endsAt)
        val published = form["is_published"] == "true"
        if (published && !offer.optBoolean("is_published")) offer.put("published_at", now().toString())
        offer.put("is_published", published)
        mediaId?.let { if (offer.has("media")) media.remove(offer.getLong("media")); offer.put("media", it) }
        return content(business)
    }

    fun saveMenu(business: Business, body: JSONObject): JSONObject {
        if (body.optString("name").isBlank()) throw bad("missing_field", "Il nome del menù è obbligatorio.", "name")
        val data = JSONObject().put("name", body.getString("name").trim()).put("kind", body.optString("kind").ifBlank { "main" })
            .put("description", body.optString("description")).put("is_published", body.optBoolean("is_published", true))
        if (body.has("id")) menu(business, body.getLong("id")).data = data else business.menus += Menu(id(), data)
        return content(business)
    }

    fun saveSection(business: Business, body: JSONObject): JSONObject {
        val menu = menu(business, body.getLong("menu_id"))
        if (body.optString("name").isBlank()) throw bad("missing_field", "Il nome della sezione è obbligatorio.", "name")
        val data = JSONObject().put("name", body.getString("name").trim()).put("description", body.optString("description"))
        if (body.has("id")) section(business, body.getLong("id")).data = data else menu.sections += Section(id(), data)
        return content(business)
    }

    fun saveItem(business: Business, body: JSONObject): JSONObject {
        val target = section(business, body.getLong("section_id"))
        if (body.optString("name").isBlank()) throw bad("missing_field", "Il nome del piatto è obbligatorio.", "name")
        if (body.optString("price").isBlank()) throw bad("missing_field", "Il prezzo è obbligatorio.", "price")
        val item = JSONObject(body.toString()).apply { remove("section_id") }
        if (body.has("id")) {
            val holder = sectionOfItem(business, body.getLong("id"))
            val index = holder.items.indexOfFirst { it.getLong("id") == body.getLong("id") }
            if (holder === target) holder.items[index] = item else { holder.items.removeAt(index); target.items += item }
        } else {
            target.items += item.put("id", id())
        }
        return content(business)
    }

    /** Deletes by kind ("images", "offers", "menus", "menu-sections", "menu-items"); a menu takes its sections and items along. */
    fun delete(business: Business, kind: String, id: Long): JSONObject {
        when (kind) {
            "images" -> dropImage(business, business.images.firstOrNull { it.getLong("id") == id } ?: throw notFound("Immagine non trovata."))
            "offers" -> {
                val offer = business.offers.firstOrNull { it.getLong("id") == id } ?: throw notFound("Offerta non trovata.")
                business.offers.remove(offer)
                if (offer.has("media")) media.remove(offer.getLong("media"))
            }
            "menus" -> business.menus.remove(menu(business, id))
            "menu-sections" -> section(business, id).let { s -> business.menus.first { s in it.sections }.sections.remove(s) }
            "menu-items" -> sectionOfItem(business, id).items.removeAll { it.getLong("id") == id }
            else -> throw notFound("Risorsa non trovata.")
        }
        return content(business)
    }

    private fun menu(business: Business, id: Long) = business.menus.firstOrNull { it.id == id } ?: throw notFound("Menù non trovato.")

    private fun section(business: Business, id: Long) =
        business.menus.flatMap { it.sections }.firstOrNull { it.id == id } ?: throw notFound("Sezione non trovata.")

    private fun sectionOfItem(business: Business, id: Long) = business.menus.flatMap { it.sections }
        .firstOrNull { s -> s.items.any { it.getLong("id") == id } } ?: throw notFound("Piatto non trovato.")
}
