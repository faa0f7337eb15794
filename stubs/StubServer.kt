/*
 * Stand-in for the app's API server, which cannot be had here. It serves every endpoint that
 * data/ZalreRioApi.kt calls, under http://127.0.0.1:<port>/api/v1/, and computes each reply from
 * its in-memory state and the request: accounts and tokens, the catalogue and its filters,
 * "open now" from opening hours and the local clock, today's offers, favourites with offer alerts,
 * ratings, the owner's business, content and notifications. Seed data is read from stubs/seed.json
 * (system property zalrerio.stub.seed).
 *
 * Left out: no mail is sent, so new accounts can sign in at once and password reset only answers
 * with its message; there is no real billing, so subscriptions are unpaid unless a test calls
 * setSubscriptionActive, and manage_url points at a placeholder page of this server; there is no
 * review staff, so a business stays "pending" after it is sent to review and offers count as
 * moderated at once; uploaded images are kept in memory and served back under /media/<id>.
 * Nothing is persisted: reset() or a restart reloads the seed.
 */
package it.zalrerio.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * The JDK's built-in HttpServer with a daemon thread pool; requests arrive in parallel but each reaches StubState
 * under its monitor, so they apply one at a time. Obtain it from start(). Failures reply as JSON {"error", "code"},
 * with 400 for unreadable input (bad JSON, number or date) and 500 for anything else.
 */
class StubServer private constructor(private val http: HttpServer, private val executor: ExecutorService) {
    private val origin = "http://127.0.0.1:${http.address.port}/"

    /** What the client's baseUrl must be. */
    val baseUrl = origin + "api/v1/"

    private val state = StubState(origin)

    init {
        reset()
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.executor = executor
        http.start()
    }

    /** Forgets every change and token, and reloads the seed file. */
    fun reset() = synchronized(state) { state.load(File(System.getProperty("zalrerio.stub.seed", "stubs/seed.json"))) }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    /** Stands in for the billing provider: turns an owner's subscription on or off. */
    fun setSubscriptionActive(email: String, active: Boolean) = synchronized(state) { state.setSubscription(email, active) }

    private class Request(
        val method: String,
        val path: List<String>,
        val query: Map<String, String>,
        val token: String?,
        val body: JSONObject,
        val form: Map<String, String>,
        val files: Map<String, Upload>,
    )

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        try {
            when {
                path.startsWith("/api/v1/") -> {
                    val request = read(exchange)
                    send(exchange, 200, synchronized(state) { route(request) })
                }
                path.startsWith("/media/") -> {
                    val media = synchronized(state) { state.media(path.removePrefix("/media/").trim('/').toLongOrNull()) }
                        ?: throw ApiError(404, "not_found", "Immagine non trovata.")
                    send(exchange, 200, media.mimeType, media.bytes)
                }
                path.startsWith("/billing/") ->
                    send(exchange, 200, "text/plain; charset=utf-8", "Gestione dell'abbonamento: nessun pagamento reale su questo server di prova.".toByteArray())
                else -> throw ApiError(404, "not_found", "Risorsa non trovata.")
            }
        } catch (error: ApiError) {
            send(exchange, error.status, JSONObject().put("error", error.message).put("code", error.code).apply { error.field?.let { put("field", it) } })
        } catch (error: Exception) {
            val badInput = error is JSONException || error is NumberFormatException || error is DateTimeException
            if (!badInput) error.printStackTrace()
            send(
                exchange,
                if (badInput) 400 else 500,
                JSONObject().put("error", if (badInput) "Richiesta non valida." else "Errore interno del server.")
                    .put("code", if (badInput) "bad_request" else "server_error"),
            )
        }
    }

    private fun read(exchange: HttpExchange): Request {
        val bytes = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val form = HashMap<String, String>()
        val files = HashMap<String, Upload>()
        if (type.startsWith("multipart/form-data")) parseMultipart(bytes, type.substringAfter("boundary=").trim('"'), form, files)
        val body = if (type.startsWith("application/json") && bytes.isNotEmpty()) JSONObject(String(bytes, Charsets.UTF_8)) else JSONObject()
        val path = exchange.requestURI.rawPath.removePrefix("/api/v1/").split('/').filter { it.isNotEmpty() }.map { decode(it) }
        return Request(exchange.requestMethod, path, query, token, body, form, files)
    }

    private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)

    /** Splits the body the client builds: text parts become form fields, parts with a filename become files. */
    private fun parseMultipart(bytes: ByteArray, boundary: String, form: MutableMap<String, String>, files: MutableMap<String, Upload>) {
        // ISO-8859-1 maps every byte to one char and back, so image bytes survive the string split.
        val parts = String(bytes, Charsets.ISO_8859_1).split("--$boundary")
        for (part in parts.drop(1)) {
            if (part.startsWith("--")) break
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = part.substring(0, headerEnd)
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (fileName == null) {
                form[name] = String(content, Charsets.UTF_8)
            } else {
                val mime = Regex("(?i)content-type:\\s*(\\S+)").find(headers)?.groupValues?.get(1).orEmpty()
                files[name] = Upload(fileName, mime, content)
            }
        }
    }

    private fun route(r: Request): JSONObject {
        val s = state
        val p = r.path
        // Slugs and numeric ids become "*", so each route below is one literal key.
        val key = r.method + " " + p.mapIndexed { i, part ->
            if ((p[0] == "businesses" && i == 1) || (p[0] == "owner" && i == 2 && part.toLongOrNull() != null)) "*" else part
        }.joinToString("/")
        val business by lazy { s.ownBusiness(s.owner(r.token)) }
        return when (key) {
            "GET catalog" -> s.catalog()
            "GET businesses" -> s.businesses(r.query)
            "GET businesses/*" -> s.detail(p[1])
            "POST businesses/*/rating" -> s.rate(s.account(r.token), p[1], r.body)
            "POST businesses/*/favorite" -> s.favorite(s.account(r.token), p[1], r.body)
            "GET offers" -> s.offers(r.query)
            "POST account/register" -> s.register(r.body)
            "POST account/login" -> s.login(r.body)
            "POST account/logout" -> s.logout(r.token)
            "POST account/password-reset" -> s.passwordReset(r.body)
            "POST account/request-deletion" -> s.account(r.token)
                .let { s.message("Richiesta ricevuta: il tuo account e i tuoi dati saranno cancellati entro 30 giorni.") }
            "POST account/device/unregister" -> s.account(r.token).let { s.message("Questo dispositivo non riceverà più notifiche.") }
            "GET account/customer" -> s.customerState(s.account(r.token))
            "GET account/notifications" -> s.notifications(s.account(r.token), r.query["since"].orEmpty())
            "GET owner/dashboard" -> s.dashboard(s.account(r.token))
            "GET owner/notifications" -> s.ownerNotifications(s.owner(r.token))
            "POST owner/notifications/*/read" -> s.markRead(s.owner(r.token), p[2].toLong())
            "POST owner/business" -> s.saveBusiness(s.owner(r.token), r.body)
            "POST owner/business/submit-review" -> s.submit(business)
            "POST owner/business/toggle-publish" -> s.togglePublished(business)
            "GET owner/content" -> s.content(business)
            "POST owner/hours" -> s.saveHours(business, r.body)
            "POST owner/special-hours" -> s.saveSpecialHours(business, r.body)
            "POST owner/images" -> s.uploadImage(business, r.form, r.files)
            "POST owner/offers" -> s.saveOffer(business, r.form, r.files)
            "POST owner/menus" -> s.saveMenu(business, r.body)
            "POST owner/menu-sections" -> s.saveSection(business, r.body)
            "POST owner/menu-items" -> s.saveItem(business, r.body)
            "POST owner/images/*/delete", "POST owner/offers/*/delete", "POST owner/menus/*/delete",
            "POST owner/menu-sections/*/delete", "POST owner/menu-items/*/delete" -> s.delete(business, p[1], p[2].toLong())
            else -> throw ApiError(404, "not_found", "Risorsa non trovata.")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) =
        send(exchange, status, "application/json; charset=utf-8", json.toString().toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts on 127.0.0.1 only; port 0 takes a free port (read it from baseUrl). */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-api").apply { isDaemon = true } }
            return StubServer(http, executor)
        }
    }
}

/** Runs the stub alone: first argument the port (default 8765); prints the base URL and waits. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println(server.baseUrl)
    CountDownLatch(1).await()
}
