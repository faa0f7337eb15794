/*
 * Provides a blocking HTTP client for a JSON web API: each public method builds a relative path
 * and optional body, sends it through HttpURLConnection and maps the JSON reply into model
 * objects. Most calls pass through get or post, then request and responsePayload, and the result
 * is parsed by the private JSONObject extension functions further down. The two upload methods
 * build multipart bodies by hand and call responsePayload directly. The only stored state is the
 * normalized base URL, so every authenticated call must be handed the bearer token. Non-2xx
 * replies surface as ApiException and failures during the exchange as IOException, while a missing
 * key found during parsing after request returns surfaces as an org.json exception.
 */
package it.zalrerio.android.data

import it.zalrerio.android.BuildConfig
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call opens and disconnects its own connection and keeps nothing between calls, so one
 * instance can serve every call.
 */
class ZalreRioApi(
    baseUrl: String = "https://directory.example/api/v1/",
) {
    /**
     * The base URL is checked once, at construction, so a bad value fails here with
     * IllegalArgumentException (or URISyntaxException for text that is no URI) instead of on the
     * first request. Every path below is appended by plain string concatenation and must stay
     * relative, with no leading slash.
     */
    private val baseUrl = normalizeBaseUrl(baseUrl)

    /**
     * Sends no token, and both "cities" and "categories" must be present. An empty array yields an
     * empty list, but a missing key throws from getJSONArray.
     */
    fun catalog(): Catalog {
        val payload = get("catalog/")
        return Catalog(
            cities = payload.getJSONArray("cities").objects().map { it.city() },
            categories = payload.getJSONArray("categories").objects().map { it.category() },
        )
    }

    /**
     * The path and its query string come from businessPath. count is copied from the payload as
     * reported and is not derived from the size of results.
     */
    fun businesses(filters: BusinessFilters): BusinessPage {
        val payload = get(businessPath(filters))
        return BusinessPage(
            count = payload.getInt("count"),
            businesses = payload.getJSONArray("results").objects().map { it.businessSummary() },
        )
    }

    /**
     * The slug is form-encoded before it is placed in the path, so a "/" becomes "%2F" and a space
     * becomes "+", keeping it in one segment. The contact and link fields use optString and become
     * "" when absent, while description, gallery, opening_hours, menus and offers are required.
     */
    fun business(slug: String): BusinessDetail {
        val payload = get("businesses/${encode(slug)}/")
        return BusinessDetail(
            summary = payload.businessSummary(),
            description = payload.getString("description"),
            phone = payload.optString("phone"),
            whatsapp = payload.optString("whatsapp"),
            publicEmail = payload.optString("public_email"),
            website = payload.optString("website"),
            instagram = payload.optString("instagram"),
            facebook = payload.optString("facebook"),
            justEatUrl = payload.optString("just_eat_url"),
            deliverooUrl = payload.optString("deliveroo_url"),
            gallery = payload.getJSONArray("gallery").objects().map { it.businessImage() },
            openingHours = payload.getJSONArray("opening_hours").objects().map { item ->
                OpeningPeriod(
                    weekday = item.getInt("weekday"),
                    weekdayLabel = item.getString("weekday_label"),
                    startTime = item.getString("start_time"),
                    endTime = item.getString("end_time"),
                )
            },
            menus = payload.getJSONArray("menus").objects().map { it.menu() },
            offers = payload.getJSONArray("offers").objects().map { it.offer() },
        )
    }

    /**
     * The query comes from offerPath, which always asks for today's offers with a page size of 12.
     */
    fun offers(city: String): OfferPage {
        val payload = get(offerPath(city))
        return OfferPage(
            count = payload.getInt("count"),
            offers = payload.getJSONArray("results").objects().map { it.offer() },
        )
    }

    /**
     * Differs from registerCustomer only in the account_type string sent.
     */
    fun registerOwner(email: String, password: String, passwordConfirmation: String): OwnerRegistrationResult =
        registerAccount(email, password, passwordConfirmation, "owner")

    /**
     * Goes through the same endpoint as registerOwner and returns the same result type, with
     * account_type "customer".
     */
    fun registerCustomer(email: String, password: String, passwordConfirmation: String): OwnerRegistrationResult =
        registerAccount(email, password, passwordConfirmation, "customer")

    /**
     * accept_terms is hard-coded to true, so no path through this method can send false. The reply
     * must carry both "email" and "message", or getString throws.
     */
    private fun registerAccount(email: String, password: String, passwordConfirmation: String, accountType: String): OwnerRegistrationResult {
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
            .put("accept_terms", true)
            .put("account_type", accountType)
        val response = post("account/register/", payload)
        return OwnerRegistrationResult(response.getString("email"), response.getString("message"))
    }

    /**
     * Sent without a token. The reply must hold the dashboard fields ("account", "catalog") at its
     * top level and a separate "customer" object with its own "account" and "favorites". The token
     * is only returned and must be kept by the caller for later calls.
     */
    fun loginOwner(email: String, password: String): OwnerLoginResult {
        val response = post(
            "account/login/",
            JSONObject().put("email", email).put("password", password),
        )
        return OwnerLoginResult(
            token = response.getString("token"),
            dashboard = response.ownerDashboard(),
            customer = response.getJSONObject("customer").customerState(),
        )
    }

    /**
     * Uses the same ownerDashboard parser as loginOwner, so both replies must share that shape.
     */
    fun ownerDashboard(token: String): OwnerDashboard = get("owner/dashboard/", token).ownerDashboard()

    /**
     * Every notification field is required here, and unread_count is read separately from the
     * results list rather than counted from it.
     */
    fun ownerNotifications(token: String): OwnerNotificationFeed {
        val payload = get("owner/notifications/", token)
        return OwnerNotificationFeed(
            unreadCount = payload.getInt("unread_count"),
            notifications = payload.getJSONArray("results").objects().map { item ->
                OwnerNotification(
                    id = item.getLong("id"),
                    kind = item.getString("kind"),
                    title = item.getString("title"),
                    message = item.getString("message"),
                    action = item.getString("action"),
                    actionLabel = item.getString("action_label"),
                    deepLink = item.getString("deep_link"),
                    createdAt = item.getString("created_at"),
                    read = item.getBoolean("is_read"),
                )
            },
        )
    }

    /**
     * The Long id goes into the path unencoded because it can only render as digits and a minus
     * sign. An empty JSON object is posted as the body, and the returned value is the unread count
     * the server reports afterward.
     */
    fun markOwnerNotificationRead(token: String, id: Long): Int =
        post("owner/notifications/$id/read/", JSONObject(), token).getInt("unread_count")

    fun saveOwnerBusiness(token: String, draft: BusinessDraft): OwnerBusiness {
        // The saved business is read from the nested "business" object of the reply, not from its
        // top level.
        return post("owner/business/", businessDraft(draft), token).getJSONObject("business").ownerBusiness()
    }

    /**
     * The score is sent as given, with no range check in this method.
     */
    fun rateBusiness(slug: String, score: Int, token: String): RatingResult {
        val payload = post(
            "businesses/${encode(slug)}/rating/",
            JSONObject().put("score", score),
            token,
        )
        return RatingResult(
            score = payload.getInt("score"),
            average = payload.getDouble("rating_average"),
            count = payload.getInt("rating_count"),
        )
    }

    /**
     * Parsed by customerState, the same parser loginOwner applies to its nested "customer" object.
     */
    fun customerState(token: String): CustomerState = get("account/customer/", token).customerState()

    fun setFavorite(token: String, slug: String, favorite: Boolean, notificationsEnabled: Boolean): FavoriteResult {
        val payload = post(
            "businesses/${encode(slug)}/favorite/",
            JSONObject()
                .put("favorite", favorite)
                .put("notifications_enabled", notificationsEnabled),
            token,
        )
        // Returns the slug and flags echoed by the server, which may differ from the values sent.
        return FavoriteResult(payload.getString("slug"), payload.getBoolean("favorite"), payload.getBoolean("notifications_enabled"))
    }

    /**
     * since is form-encoded into the query. kind and action fall back to "new_offer" and
     * "business" when absent. The fallback for actionUrl calls getString("business_url") before
     * optString runs, so business_url must be present even when action_url exists.
     */
    fun notifications(token: String, since: String): NotificationBatch {
        val payload = get("account/notifications/?since=${encode(since)}", token)
        return NotificationBatch(
            checkedAt = payload.getString("checked_at"),
            updates = payload.getJSONArray("results").objects().map { item ->
                NotificationUpdate(
                    id = item.getLong("id"),
                    kind = item.optString("kind", "new_offer"),
                    title = item.getString("title"),
                    message = item.getString("message"),
                    action = item.optString("action", "business"),
                    actionUrl = item.optString("action_url", item.getString("business_url")),
                    businessSlug = item.getString("business_slug"),
                    businessName = item.getString("business_name"),
                    businessUrl = item.getString("business_url"),
                    offerId = item.getLong("offer_id"),
                    publishedAt = item.getString("published_at"),
                )
            },
        )
    }

    /**
     * The reply is discarded, but responsePayload still parses it as a JSON object, so a 2xx reply
     * with an empty body ends in IOException. The same holds for the other Unit and message-only
     * calls below.
     */
    fun logoutOwner(token: String) {
        post("account/logout/", JSONObject(), token)
    }

    fun unregisterOwnerDevice(token: String) {
        post("account/device/unregister/", JSONObject(), token)
    }

    /**
     * Sent without a token. Only the server's "message" text is returned.
     */
    fun requestPasswordReset(email: String): String =
        post("account/password-reset/", JSONObject().put("email", email)).getString("message")

    /**
     * Only the server's "message" text is returned.
     */
    fun requestAccountDeletion(token: String): String =
        post("account/request-deletion/", JSONObject(), token).getString("message")

    fun submitOwnerBusiness(token: String) {
        post("owner/business/submit-review/", JSONObject(), token)
    }

    fun toggleOwnerBusinessPublished(token: String) {
        post("owner/business/toggle-publish/", JSONObject(), token)
    }

    /**
     * Fetches the same OwnerContent shape that every owner save and delete call below returns.
     */
    fun ownerContent(token: String): OwnerContent =
        get("owner/content/", token).ownerContent()

    /**
     * Periods are sent as one array in list order, so an empty list sends an empty "periods"
     * array. The refreshed content comes back from the reply.
     */
    fun saveOwnerHours(token: String, periods: List<OpeningHourDraft>): OwnerContent {
        val payload = JSONObject().put(
            "periods",
            JSONArray().apply {
                periods.forEach { period ->
                    put(JSONObject().put("weekday", period.weekday).put("start_time", period.startTime).put("end_time", period.endTime))
                }
            },
        )
        return post("owner/hours/", payload, token).ownerContent()
    }

    /**
     * Each special day becomes one object in the "specials" array, with the closed flag sent as
     * "is_closed".
     */
    fun saveOwnerSpecialHours(token: String, specials: List<SpecialHourDraft>): OwnerContent {
        val payload = JSONObject().put(
            "specials",
            JSONArray().apply {
                specials.forEach { item ->
                    put(
                        JSONObject()
                            .put("date", item.date)
                            .put("is_closed", item.closed)
                            .put("start_time", item.startTime)
                            .put("end_time", item.endTime)
                            .put("note", item.note),
                    )
                }
            },
        )
        return post("owner/special-hours/", payload, token).ownerContent()
    }

    /**
     * Uploads one image with form fields as multipart/form-data, built by hand because request
     * only sends JSON bodies. A token is always required here.
     */
    fun uploadOwnerImage(
        token: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        kind: String,
        altText: String,
        caption: String,
        focalX: Int,
        focalY: Int,
        cropZoom: Int,
    ): OwnerContent {
        // A random UUID makes a fresh boundary for each upload, such as "ZalreRio-" followed by 36
        // characters, so it is unlikely to occur inside the image bytes.
        val boundary = "ZalreRio-${UUID.randomUUID()}"
        val connection = URL(baseUrl + "owner/images/").openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                // These timeouts are longer than the 10 s and 15 s used by request, which leaves
                // time to send and process the image body.
                connectTimeout = 15_000
                readTimeout = 45_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("User-Agent", "ZalreRio-Android/${BuildConfig.VERSION_NAME}")
            }
            // use closes the stream after the closing delimiter is written, so the body is
            // complete before responsePayload reads the status.
            connection.outputStream.use { out ->
                fun field(name: String, value: String) {
                    // Each text part is a delimiter line, a Content-Disposition header, a blank
                    // line, the UTF-8 value and a trailing CRLF. Kotlin's toByteArray() also
                    // defaults to UTF-8.
                    out.write("--$boundary\r\n".toByteArray())
                    out.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                    out.write(value.toByteArray(StandardCharsets.UTF_8))
                    out.write("\r\n".toByteArray())
                }
                field("kind", kind)
                field("alt_text", altText)
                field("caption", caption)
                // The focal point is clamped to 0..100 before sending, so 140 is sent as "100" and
                // -5 as "0".
                field("focal_x", focalX.coerceIn(0, 100).toString())
                field("focal_y", focalY.coerceIn(0, 100).toString())
                // Zoom is clamped to 100..200, so 50 is sent as "100" and 250 as "200".
                field("crop_zoom", cropZoom.coerceIn(100, 200).toString())
                // Quotes and line breaks would break the multipart header.
                val safeName = fileName.replace("\"", "").replace("\r", "").replace("\n", "")
                // The file part comes last, after all text fields. It is followed by a CRLF and
                // the closing delimiter that ends with "--". With fileName a"b.jpg, the header
                // carries filename="ab.jpg".
                out.write("--$boundary\r\n".toByteArray())
                out.write("Content-Disposition: form-data; name=\"image\"; filename=\"$safeName\"\r\n".toByteArray())
                // mimeType is written into the part header exactly as given.
                out.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Parsing runs inside the try, so a missing key in a 2xx reply is wrapped as
            // IOException here, unlike the JSON calls, which parse after request returns.
            connection.responsePayload().ownerContent()
        } catch (error: ApiException) {
            // ApiException is caught ahead of the generic clause, so server errors reach the
            // caller unchanged instead of being wrapped.
            throw error
        } catch (error: Exception) {
            throw IOException("Impossibile contattare ZalreRio.", error)
        } finally {
            // Disconnect runs even on failure. On success the body has already been read into a
            // string by responsePayload.
            connection.disconnect()
        }
    }

    fun deleteOwnerImage(token: String, id: Long): OwnerContent =
        post("owner/images/$id/delete/", JSONObject(), token).ownerContent()

    /**
     * Creates or updates an offer as multipart/form-data with an optional image, using the same
     * part layout as uploadOwnerImage.
     */
    fun saveOwnerOffer(token: String, draft: OfferDraft): OwnerContent {
        val boundary = "ZalreRio-${UUID.randomUUID()}"
        val connection = URL(baseUrl + "owner/offers/").openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 45_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("User-Agent", "ZalreRio-Android/${BuildConfig.VERSION_NAME}")
            }
            connection.outputStream.use { out ->
                fun field(name: String, value: String) {
                    out.write("--$boundary\r\n".toByteArray())
                    out.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
                    out.write(value.toByteArray(StandardCharsets.UTF_8))
                    out.write("\r\n".toByteArray())
                }

                // The "id" part is left out entirely when draft.id is null, instead of being sent
                // empty.
                draft.id?.let { field("id", it.toString()) }
                field("title", draft.title)
                field("description", draft.description)
                field("promotional_price", draft.promotionalPrice)
                field("previous_price", draft.previousPrice)
                field("period_type", draft.periodType)
                field("starts_at", draft.startsAt)
                field("ends_at", draft.endsAt)
                field("conditions", draft.conditions)
                field("limited_availability", draft.limitedAvailability)
                // Sent as the text "true" or "false", because multipart fields carry strings only.
                field("is_published", draft.published.toString())
                // The image part is written only when imageBytes is non-null. A blank file name
                // becomes "offerta.jpg" and a blank MIME type becomes "image/jpeg", and the name
                // is stripped of quotes and line breaks after the default is applied.
                draft.imageBytes?.let { bytes ->
                    val safeName = draft.imageFileName.ifBlank { "offerta.jpg" }
                        .replace("\"", "").replace("\r", "").replace("\n", "")
                    out.write("--$boundary\r\n".toByteArray())
                    out.write("Content-Disposition: form-data; name=\"image\"; filename=\"$safeName\"\r\n".toByteArray())
                    out.write("Content-Type: ${draft.imageMimeType.ifBlank { "image/jpeg" }}\r\n\r\n".toByteArray())
                    out.write(bytes)
                    out.write("\r\n".toByteArray())
                }
                // Every part already ends with CRLF, so the closing delimiter follows directly,
                // both with and without an image.
                out.write("--$boundary--\r\n".toByteArray())
            }
            // As in uploadOwnerImage, a parse failure here is wrapped as IOException.
            connection.responsePayload().ownerContent()
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            throw IOException("Impossibile contattare ZalreRio.", error)
        } finally {
            connection.disconnect()
        }
    }

    fun deleteOwnerOffer(token: String, id: Long): OwnerContent =
        post("owner/offers/$id/delete/", JSONObject(), token).ownerContent()

    /**
     * The "published" flag is sent as "is_published".
     */
    fun saveOwnerMenu(token: String, draft: MenuDraft): OwnerContent {
        val payload = JSONObject()
            .put("name", draft.name)
            .put("kind", draft.kind)
            .put("description", draft.description)
            .put("is_published", draft.published)
        // "id" is added only when present, so a null id sends no key at all.
        draft.id?.let { payload.put("id", it) }
        return post("owner/menus/", payload, token).ownerContent()
    }

    fun deleteOwnerMenu(token: String, id: Long): OwnerContent =
        post("owner/menus/$id/delete/", JSONObject(), token).ownerContent()

    fun saveOwnerMenuSection(token: String, draft: MenuSectionDraft): OwnerContent {
        val payload = JSONObject()
            .put("menu_id", draft.menuId)
            .put("name", draft.name)
            .put("description", draft.description)
        // "id" is added only when present, and the section is tied to its menu through "menu_id".
        draft.id?.let { payload.put("id", it) }
        return post("owner/menu-sections/", payload, token).ownerContent()
    }

    fun deleteOwnerMenuSection(token: String, id: Long): OwnerContent =
        post("owner/menu-sections/$id/delete/", JSONObject(), token).ownerContent()

    /**
     * allergens go out as a JSON array built from the draft's collection. Each Boolean flag is
     * sent as a JSON boolean.
     */
    fun saveOwnerMenuItem(token: String, draft: MenuItemDraft): OwnerContent {
        val payload = JSONObject()
            .put("section_id", draft.sectionId)
            .put("name", draft.name)
            .put("description", draft.description)
            .put("price", draft.price)
            .put("price_from", draft.priceFrom)
            .put("allergens", JSONArray(draft.allergens))
            .put("vegetarian", draft.vegetarian)
            .put("vegan", draft.vegan)
            .put("gluten_free", draft.glutenFree)
            .put("spicy", draft.spicy)
            .put("is_available", draft.available)
        // "id" is added only when present. The reply is the full refreshed OwnerContent, not just
        // the item.
        draft.id?.let { payload.put("id", it) }
        return post("owner/menu-items/", payload, token).ownerContent()
    }

    fun deleteOwnerMenuItem(token: String, id: Long): OwnerContent =
        post("owner/menu-items/$id/delete/", JSONObject(), token).ownerContent()

    /**
     * The token defaults to null, and then no Authorization header is sent.
     */
    private fun get(path: String, token: String? = null): JSONObject =
        request(path, "GET", null, token)

    /**
     * The payload is never null here, so every POST sets a JSON content type and writes a body,
     * even if it is just an empty object.
     */
    private fun post(path: String, payload: JSONObject, token: String? = null): JSONObject =
        request(path, "POST", payload, token)

    /**
     * Runs one JSON exchange: it configures the connection, writes the optional body, then reads
     * and checks the reply in responsePayload. ApiException passes through, and any other failure,
     * such as a timeout or a non-JSON 2xx body, becomes IOException with the original as its
     * cause.
     */
    private fun request(path: String, method: String, payload: JSONObject?, token: String?): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection

        return try {
            connection.apply {
                requestMethod = method
                // Allows 10 s to connect and 15 s between reads, which is shorter than the
                // multipart uploads.
                connectTimeout = 10_000
                readTimeout = 15_000
                // Redirects are enabled explicitly here. The two multipart methods leave this
                // setting untouched.
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                // Authorization is added only when a token is given, in the form "Bearer <token>".
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                setRequestProperty("User-Agent", "ZalreRio-Android/${BuildConfig.VERSION_NAME}")
            }
            // Only GET calls reach this point with a null payload, and they send no body and no
            // Content-Type.
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body is written as UTF-8 and the stream is closed before responsePayload
                // asks for the status code.
                connection.outputStream.use { stream ->
                    stream.write(payload.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }

            // The JSON object is built here, before finally disconnects the connection.
            connection.responsePayload()
        } catch (error: ApiException) {
            // Rethrown as is so that it is not wrapped as IOException by the following clause.
            throw error
        } catch (error: Exception) {
            // The message text is shown to users. The cause keeps the underlying exception.
            throw IOException("Impossibile contattare ZalreRio.", error)
        } finally {
            // Runs on success and on every failure, so each connection is released after one
            // request.
            connection.disconnect()
        }
    }

    // Non-2xx responses become an ApiException carrying the server's "error" and "code" when present.
    private fun HttpURLConnection.responsePayload(): JSONObject {
        // Reading responseCode completes the exchange if it is still pending and blocks until the
        // status line arrives.
        val code = responseCode
        // Only codes 200 to 299 count as success. Any other code, including a redirect that was
        // not followed, reads the error stream, which may be null.
        val stream = if (code in 200..299) inputStream else errorStream
        // The whole body is read as UTF-8 into one string. A null stream gives "" through orEmpty.
        val body = stream?.use { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
        }.orEmpty()
        // Example: a 502 with an HTML or empty body fails JSONObject parsing, so payload is null,
        // the message becomes the fallback with 502 in it, and the code is "". A 400 with an
        // "error" field uses that text instead.
        if (code !in 200..299) {
            val payload = runCatching { JSONObject(body) }.getOrNull()
            val message = payload?.optString("error").orEmpty().ifBlank {
                "Il server ha risposto con codice $code."
            }
            throw ApiException(code, message, payload?.optString("code").orEmpty())
        }
        // A 2xx reply must be a JSON object. An empty 204 body or a top-level array throws
        // JSONException here, which callers then wrap as IOException.
        return JSONObject(body)
    }

    /**
     * Parses the owner dashboard shared by loginOwner and ownerDashboard. "account" and "catalog"
     * are required, while "business" and "subscription" become null when missing or JSON null,
     * through objectOrNull. The unread count defaults to 0 via optInt.
     */
    private fun JSONObject.ownerDashboard(): OwnerDashboard {
        val account = getJSONObject("account")
        val catalog = getJSONObject("catalog")
        return OwnerDashboard(
            account = OwnerAccount(
                email = account.getString("email"),
                firstName = account.getString("first_name"),
                lastName = account.optString("last_name"),
                role = account.getString("role"),
                roleLabel = account.getString("role_label"),
            ),
            business = objectOrNull("business")?.ownerBusiness(),
            subscription = objectOrNull("subscription")?.let { subscription ->
                OwnerSubscription(
                    status = subscription.getString("status"),
                    statusLabel = subscription.getString("status_label"),
                    hasAccess = subscription.getBoolean("has_access"),
                    currentPeriodEnd = subscription.stringOrNull("current_period_end"),
                    manageUrl = subscription.getString("manage_url"),
                )
            },
            catalog = OwnerCatalog(
                cities = catalog.getJSONArray("cities").objects().map { it.city() },
                categories = catalog.getJSONArray("categories").objects().map { it.category() },
            ),
            notificationUnreadCount = optInt("notification_unread_count"),
        )
    }

    /**
     * Unlike the dashboard parser, first_name is optional here as well as last_name. Each favorite
     * wraps a full business summary plus its notification flag.
     */
    private fun JSONObject.customerState(): CustomerState {
        val account = getJSONObject("account")
        return CustomerState(
            account = OwnerAccount(
                email = account.getString("email"),
                firstName = account.optString("first_name"),
                lastName = account.optString("last_name"),
                role = account.getString("role"),
                roleLabel = account.getString("role_label"),
            ),
            favorites = getJSONArray("favorites").objects().map { item ->
                CustomerFavorite(
                    business = item.getJSONObject("business").businessSummary(),
                    notificationsEnabled = item.getBoolean("notifications_enabled"),
                )
            },
        )
    }

    /**
     * The service and meal flags come nested in "service_flags" and "meal_flags" and are flattened
     * into one object. businessDraft sends the same flags flat at the top level, so the two shapes
     * differ.
     */
    private fun JSONObject.ownerBusiness(): OwnerBusiness {
        val serviceFlags = getJSONObject("service_flags")
        val mealFlags = getJSONObject("meal_flags")
        return OwnerBusiness(
            slug = getString("slug"),
            name = getString("name"),
            city = getJSONObject("city").city(),
            category = getJSONObject("category").category(),
            secondaryCategories = getJSONArray("secondary_categories").objects().map { it.category() },
            shortDescription = getString("short_description"),
            description = getString("description"),
            address = getString("address"),
            postalCode = getString("postal_code"),
            province = getString("province"),
            phone = getString("phone"),
            whatsapp = optString("whatsapp"),
            publicEmail = optString("public_email"),
            website = optString("website"),
            instagram = optString("instagram"),
            facebook = optString("facebook"),
            justEatUrl = optString("just_eat_url"),
            deliverooUrl = optString("deliveroo_url"),
            priceRange = getString("price_range"),
            accessibility = serviceFlags.getBoolean("accessibility"),
            indoorSeating = serviceFlags.getBoolean("indoor_seating"),
            outdoorSeating = serviceFlags.getBoolean("outdoor_seating"),
            takeaway = serviceFlags.getBoolean("takeaway"),
            externalDelivery = serviceFlags.getBoolean("external_delivery"),
            wifi = serviceFlags.getBoolean("wifi"),
            petsAllowed = serviceFlags.getBoolean("pets_allowed"),
            breakfast = mealFlags.getBoolean("breakfast"),
            lunch = mealFlags.getBoolean("lunch"),
            aperitif = mealFlags.getBoolean("aperitif"),
            dinner = mealFlags.getBoolean("dinner"),
            status = getString("status"),
            statusLabel = getString("status_label"),
            published = getBoolean("is_published"),
            completion = getInt("completion"),
            missing = getJSONArray("missing").strings(),
        )
    }

    /**
     * "special_hours" is the only optional array. A missing array becomes an empty list through
     * optJSONArray and orEmpty, while opening_hours, images, offers and menus must all be present.
     */
    private fun JSONObject.ownerContent(): OwnerContent =
        OwnerContent(
            openingHours = getJSONArray("opening_hours").objects().map { item ->
                OwnerOpeningHour(
                    id = item.getLong("id"),
                    weekday = item.getInt("weekday"),
                    weekdayLabel = item.getString("weekday_label"),
                    startTime = item.getString("start_time"),
                    endTime = item.getString("end_time"),
                )
            },
            specialHours = optJSONArray("special_hours")?.objects()?.map { item ->
                OwnerSpecialHour(
                    id = item.getLong("id"),
                    date = item.getString("date"),
                    closed = item.getBoolean("is_closed"),
                    startTime = item.optString("start_time"),
                    endTime = item.optString("end_time"),
                    note = item.optString("note"),
                )
            }.orEmpty(),
            images = getJSONArray("images").objects().map { item ->
                OwnerImage(
                    id = item.getLong("id"),
                    kind = item.getString("kind"),
                    kindLabel = item.getString("kind_label"),
                    url = item.stringOrNull("url"),
                    thumbnailUrl = item.stringOrNull("thumbnail_url"),
                    altText = item.getString("alt_text"),
                    caption = item.optString("caption"),
                )
            },
            offers = getJSONArray("offers").objects().map { item ->
                OwnerOffer(
                    id = item.getLong("id"),
                    title = item.getString("title"),
                    description = item.getString("description"),
                    imageUrl = item.stringOrNull("image_url"),
                    promotionalPrice = item.stringOrNull("promotional_price"),
                    previousPrice = item.stringOrNull("previous_price"),
                    periodType = item.optString("period_type", "custom"),
                    periodLabel = item.optString("period_label", "Periodo personalizzato"),
                    startsAt = item.getString("starts_at"),
                    endsAt = item.getString("ends_at"),
                    conditions = item.optString("conditions"),
                    limitedAvailability = item.optString("limited_availability"),
                    published = item.getBoolean("is_published"),
                    moderated = item.getBoolean("is_moderated"),
                    active = item.getBoolean("is_active"),
                )
            },
            menus = getJSONArray("menus").objects().map { it.ownerMenu() },
        )

    /**
     * The owner view of a menu also carries kind, the published flag, raw allergen codes and item
     * availability, which the public menu() parser does not read.
     */
    private fun JSONObject.ownerMenu(): OwnerMenu = OwnerMenu(
        id = getLong("id"),
        name = getString("name"),
        kind = getString("kind"),
        kindLabel = getString("kind_label"),
        description = optString("description"),
        published = getBoolean("is_published"),
        sections = getJSONArray("sections").objects().map { section ->
            OwnerMenuSection(
                id = section.getLong("id"),
                name = section.getString("name"),
                description = section.optString("description"),
                items = section.getJSONArray("items").objects().map { item ->
                    OwnerMenuItem(
                        id = item.getLong("id"),
                        name = item.getString("name"),
                        description = item.optString("description"),
                        price = item.getString("price"),
                        priceFrom = item.getBoolean("price_from"),
                        imageUrl = item.stringOrNull("image_url"),
                        allergens = item.getJSONArray("allergens").strings(),
                        allergenLabels = item.getJSONArray("allergen_labels").strings(),
                        vegetarian = item.getBoolean("vegetarian"),
                        vegan = item.getBoolean("vegan"),
                        glutenFree = item.getBoolean("gluten_free"),
                        spicy = item.getBoolean("spicy"),
                        available = item.getBoolean("is_available"),
                    )
                },
            )
        },
    )

    /**
     * Serializes a business draft as flat JSON: service and meal flags sit at the top level and
     * secondary categories become a JSON array. No id or slug is sent.
     */
    private fun businessDraft(draft: BusinessDraft): JSONObject = JSONObject()
        .put("name", draft.name)
        .put("city", draft.city)
        .put("category", draft.category)
        .put("secondary_categories", JSONArray(draft.secondaryCategories))
        .put("short_description", draft.shortDescription)
        .put("description", draft.description)
        .put("address", draft.address)
        .put("postal_code", draft.postalCode)
        .put("province", draft.province)
        .put("phone", draft.phone)
        .put("whatsapp", draft.whatsapp)
        .put("public_email", draft.publicEmail)
        .put("website", draft.website)
        .put("instagram", draft.instagram)
        .put("facebook", draft.facebook)
        .put("just_eat_url", draft.justEatUrl)
        .put("deliveroo_url", draft.deliverooUrl)
        .put("price_range", draft.priceRange)
        .put("accessibility", draft.accessibility)
        .put("indoor_seating", draft.indoorSeating)
        .put("outdoor_seating", draft.outdoorSeating)
        .put("takeaway", draft.takeaway)
        .put("external_delivery", draft.externalDelivery)
        .put("wifi", draft.wifi)
        .put("pets_allowed", draft.petsAllowed)
        .put("breakfast", draft.breakfast)
        .put("lunch", draft.lunch)
        .put("aperitif", draft.aperitif)
        .put("dinner", draft.dinner)

    /**
     * Used for listings, detail pages and favorites. The rating defaults to 0.0 and 0 when absent,
     * while cover and logo may be missing or null.
     */
    private fun JSONObject.businessSummary(): BusinessSummary =
        BusinessSummary(
            slug = getString("slug"),
            name = getString("name"),
            shortDescription = getString("short_description"),
            address = getString("address"),
            fullAddress = getString("full_address"),
            city = getJSONObject("city").city(),
            category = getJSONObject("category").category(),
            secondaryCategories = getJSONArray("secondary_categories").objects().map { it.category() },
            priceRange = getString("price_range"),
            verified = getBoolean("is_verified"),
            featured = getBoolean("is_featured"),
            open = getBoolean("is_open"),
            ratingAverage = optDouble("rating_average", 0.0),
            ratingCount = optInt("rating_count", 0),
            services = getJSONArray("services").strings(),
            cover = objectOrNull("cover")?.businessImage(),
            logo = objectOrNull("logo")?.businessImage(),
            webUrl = getString("web_url"),
        )

    /**
     * postal_code is the only optional city field and becomes "" when absent.
     */
    private fun JSONObject.city(): City =
        City(
            name = getString("name"),
            slug = getString("slug"),
            province = getString("province"),
            postalCode = optString("postal_code"),
            region = getString("region"),
            isDefault = getBoolean("is_default"),
        )

    /**
     * icon and description are optional and become "" when absent.
     */
    private fun JSONObject.category(): Category =
        Category(
            name = getString("name"),
            slug = getString("slug"),
            icon = optString("icon"),
            description = optString("description"),
        )

    /**
     * Every field is optional: the URLs become null when missing, null or blank, and the texts
     * become "".
     */
    private fun JSONObject.businessImage(): BusinessImage =
        BusinessImage(
            url = stringOrNull("url"),
            thumbnailUrl = stringOrNull("thumbnail_url"),
            altText = optString("alt_text"),
            caption = optString("caption"),
        )

    /**
     * A public menu: it reads only allergen labels and no availability flag, so unavailable items
     * cannot be told apart in this model.
     */
    private fun JSONObject.menu(): Menu =
        Menu(
            id = getLong("id"),
            name = getString("name"),
            kindLabel = getString("kind_label"),
            description = optString("description"),
            sections = getJSONArray("sections").objects().map { section ->
                MenuSection(
                    id = section.getLong("id"),
                    name = section.getString("name"),
                    description = section.optString("description"),
                    items = section.getJSONArray("items").objects().map { item ->
                        MenuItem(
                            id = item.getLong("id"),
                            name = item.getString("name"),
                            description = item.optString("description"),
                            price = item.getString("price"),
                            priceFrom = item.getBoolean("price_from"),
                            imageUrl = item.stringOrNull("image_url"),
                            allergenLabels = item.getJSONArray("allergen_labels").strings(),
                            vegetarian = item.getBoolean("vegetarian"),
                            vegan = item.getBoolean("vegan"),
                            glutenFree = item.getBoolean("gluten_free"),
                            spicy = item.getBoolean("spicy"),
                        )
                    },
                )
            },
        )

    /**
     * Unlike the owner offer, it has no start date, and "business" may be missing or null, for
     * example when the offer is nested inside a business that is already known.
     */
    private fun JSONObject.offer(): Offer =
        Offer(
            id = getLong("id"),
            title = getString("title"),
            description = getString("description"),
            imageUrl = stringOrNull("image_url"),
            promotionalPrice = stringOrNull("promotional_price"),
            previousPrice = stringOrNull("previous_price"),
            periodType = optString("period_type", "custom"),
            periodLabel = optString("period_label", "Periodo personalizzato"),
            endsAt = getString("ends_at"),
            conditions = optString("conditions"),
            limitedAvailability = optString("limited_availability"),
            webUrl = optString("web_url"),
            business = objectOrNull("business")?.let { business ->
                OfferBusiness(
                    slug = business.getString("slug"),
                    name = business.getString("name"),
                    city = business.getJSONObject("city").city(),
                    category = business.getJSONObject("category").category(),
                )
            },
        )

    companion object {
        // Trims spaces, removes every trailing slash and adds exactly one, so text ending in "//"
        // and text with no slash both end in a single "/". The relative paths appended later
        // depend on that one slash.
        internal fun normalizeBaseUrl(value: String): String {
            val normalized = value.trim().trimEnd('/') + "/"
            val uri = URI(normalized)
            // The scheme check is exact, so "HTTPS" in capitals or "ftp" is rejected, and so is a
            // relative value whose scheme is null.
            require(uri.scheme == "https" || uri.scheme == "http") {
                "L'URL API deve usare HTTP o HTTPS."
            }
            // A value such as "https:/path" parses without a host and fails here.
            require(!uri.host.isNullOrBlank()) { "L'URL API deve includere un host." }
            return normalized
        }

        // Builds the listing query from the filters, in a fixed order. Example: query " pizza
        // margherita " with city "milano" gives
        // "businesses/?q=pizza+margherita&city=milano&page_size=50&order=featured".
        internal fun businessPath(filters: BusinessFilters): String {
            val params = buildList {
                // A blank query is left out, and a non-blank one is trimmed before encoding.
                if (filters.query.isNotBlank()) add("q" to filters.query.trim())
                // Only null leaves city or category out, so an empty string is still sent as
                // "city=".
                filters.city?.let { add("city" to it) }
                filters.category?.let { add("category" to it) }
                if (filters.openNow) add("open" to "1")
                if (filters.withOffer) add("offer" to "1")
                // The page size and ordering are always sent, so every listing asks for at most 50
                // featured-first results.
                add("page_size" to "50")
                add("order" to "featured")
            }
            return "businesses/?" + params.joinToString("&") { "${encode(it.first)}=${encode(it.second)}" }
        }

        // Example: city "reggio calabria" gives
        // "offers/?city=reggio+calabria&when=today&page_size=12".
        internal fun offerPath(city: String): String {
            val params = listOf(
                "city" to city,
                "when" to "today",
                "page_size" to "12",
            )
            return "offers/?" + params.joinToString("&") { "${encode(it.first)}=${encode(it.second)}" }
        }

        // Applies form encoding in UTF-8, so a space becomes "+" and "&", "=" and "/" are
        // percent-escaped, whether the value lands in the query or the path.
        private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }
}

/**
 * Throws if any element is not an object. An empty array gives an empty list.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { index ->
    getJSONObject(index)
}

/**
 * Returns null both when the key is missing and when it holds JSON null. Otherwise it must hold an
 * object.
 */
private fun JSONObject.objectOrNull(name: String): JSONObject? = if (isNull(name)) null else getJSONObject(name)

/**
 * Reads each element with getString in array order. An empty array gives an empty list.
 */
private fun JSONArray.strings(): List<String> = (0 until length()).map { index ->
    getString(index)
}

/**
 * Returns null for a missing key, JSON null, or blank text such as "" or "  ". Other text is
 * returned unchanged.
 */
private fun JSONObject.stringOrNull(name: String): String? = if (isNull(name)) null else getString(name).ifBlank { null }
