// Stand-in for the FreePnet API and site (sign-in, account and billing, subscription, app version,
// AWG key registration, log upload). An HTTPS server on port 443 of -Dfreepnet.stub.ip, where the
// run's hosts file points the hosts the code names; its certificate is the run's trust store. The
// subscription's VLESS server is this same port, so the core stand-in's connection to it is answered.
package com.belvetec.ang.stub

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/**
 * The FreePnet API stand-in. Accounts answer unpaid and not in trial unless a test calls
 * [setPaid]/[setTrial]. Its state lives in one JVM-wide map, so that tests in every Robolectric
 * sandbox see the one server.
 */
object FreepnetApiStub {
    /** The address the server binds; the hosts file maps the API hosts to it. */
    val ip: String = System.getProperty("freepnet.stub.ip", "127.0.0.1")

    /** Public key of the AmneziaWG server of the subscription. */
    const val AWG_SERVER_KEY = "Qm9ndXNQZWVyS2V5Rm9yVGhlU3RhbmRJbkFXRzEyMzQ="
    const val VLESS_UUID = "6f1c2b7e-4d3a-4f8b-9c21-0a1b2c3d4e5f"

    /** End of a paid or trial account: its `paid_until` and its subscription's `expire`. */
    const val PAID_UNTIL = "2030-01-01T00:00:00Z"

    @Suppress("UNCHECKED_CAST")
    private val state: MutableMap<String, Any> = synchronized(System.getProperties()) {
        System.getProperties().getOrPut("freepnet.stub.state") { ConcurrentHashMap<String, Any>() }
    } as MutableMap<String, Any>
    private val gson = Gson()

    /** Starts the server once per JVM. */
    @Synchronized
    fun start() {
        if (state["server"] != null) return
        val store = System.getProperty("javax.net.ssl.trustStore")
        val pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(store).inputStream().use { load(it, pass) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress(ip, 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "freepnet-stub").apply { isDaemon = true } }
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        state["server"] = server
    }

    /** Stops the server; [start] opens it again. */
    @Synchronized
    fun stop() {
        (state.remove("server") as? HttpsServer)?.stop(0)
    }

    /** Back to an unpaid account, no version, no forced failures, nothing received. */
    fun reset() {
        listOf("paid", "trial", "version", "failMe", "failLogs").forEach { state.remove(it) }
        logs().clear()
    }

    fun setPaid(paid: Boolean) { state["paid"] = paid }
    fun setTrial(trial: Boolean) { state["trial"] = trial }

    /** Body of /api/app/version/; null answers 404. */
    fun setVersion(json: String?) { if (json == null) state.remove("version") else state["version"] = json }

    /** The next [times] requests of /api/app/me/ answer 500. */
    fun failMe(times: Int) { state["failMe"] = times }

    /** Whether [token] is issued and not revoked. */
    fun isValid(token: String): Boolean = state.containsKey("token:$token")

    /** Drops [token], as an expired session. */
    fun revoke(token: String) { state.remove("token:$token") }

    /** The AWG public key registered with [token]. */
    fun registeredKey(token: String): String? = state["awg:$token"] as? String

    /** Uploads accepted by /api/app/logs/, oldest first: form part name -> its bytes ("reason", "archive"). */
    @Suppress("UNCHECKED_CAST")
    fun logs(): MutableList<Map<String, ByteArray>> =
        state.getOrPut("logs") { CopyOnWriteArrayList<Map<String, ByteArray>>() } as MutableList<Map<String, ByteArray>>

    /** While [code] is set, /api/app/logs/ answers it and keeps nothing; null accepts again. */
    fun failLogs(code: Int?) { if (code == null) state.remove("failLogs") else state["failLogs"] = code }

    private fun flag(key: String) = state[key] == true

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = query(ex.requestURI.rawQuery)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { isValid(it) }
        when {
            // Every request gets a code at once, with no sign-in page and no check of the client
            // or of the redirect target; the code keeps the challenge and redirect_uri for the
            // token route to compare.
            path == "/cabinet/app/authorize/" -> {
                val code = UUID.randomUUID().toString()
                state["code:$code"] = listOf(query["code_challenge"].orEmpty(), query["redirect_uri"].orEmpty())
                val location = "${query["redirect_uri"]}?code=$code&state=${URLEncoder.encode(query["state"].orEmpty(), "UTF-8")}"
                ex.responseHeaders.add("Location", location)
                ex.sendResponseHeaders(302, -1)
            }
            path == "/api/app/token/" -> {
                val body = gson.fromJson(ex.requestBody.reader().readText(), Map::class.java)
                val grant = state.remove("code:${body["code"]}") as? List<*>
                val verifier = body["code_verifier"] as? String
                // Only the SHA-256 form of the challenge is accepted, with trailing '=' ignored,
                // and code_challenge_method is never read; the code was already removed above, so
                // it is spent even when this exchange fails.
                if (grant == null || verifier == null || grant[1] != body["redirect_uri"] ||
                    sha256Url(verifier) != (grant[0] as String).trimEnd('=')
                ) {
                    return send(ex, 400, mapOf("error" to "invalid_grant"))
                }
                val issued = UUID.randomUUID().toString()
                state["token:$issued"] = true
                send(ex, 200, mapOf("token" to issued))
            }
            path == "/api/app/me/" -> {
                val fails = state["failMe"] as? Int ?: 0
                if (fails > 0) {
                    state["failMe"] = fails - 1
                    return send(ex, 500, mapOf("error" to "server error"))
                }
                if (token == null) return send(ex, 401, mapOf("error" to "unauthorized"))
                send(ex, 200, account(token))
            }
            path == "/api/app/logout/" -> {
                token?.let { revoke(it) }
                send(ex, 200, mapOf("ok" to true))
            }
            path == "/api/app/version/" -> {
                val version = state["version"] as? String ?: return send(ex, 404, mapOf("error" to "not found"))
                send(ex, 200, version)
            }
            path == "/api/app/awg/register/" -> {
                if (token == null) return send(ex, 401, mapOf("error" to "unauthorized"))
                val body = gson.fromJson(ex.requestBody.reader().readText(), Map::class.java)
                state["awg:$token"] = body["public_key"].toString()
                send(ex, 200, mapOf("ok" to true))
            }
            path == "/api/app/logs/" -> {
                if (token == null) return send(ex, 401, mapOf("error" to "unauthorized"))
                (state["failLogs"] as? Int)?.let { return send(ex, it, mapOf("error" to "failed")) }
                val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val parts = mutableMapOf<String, ByteArray>()
                MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
                    while (true) {
                        val part = reader.nextPart() ?: break
                        val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                        parts[name] = part.body.readByteArray()
                    }
                }
                logs().add(parts)
                send(ex, 200, mapOf("ok" to true))
            }
            path.startsWith("/api/app/sub/") -> subscription(ex, path.removePrefix("/api/app/sub/").trimEnd('/'))
            else -> send(ex, 404, mapOf("error" to "not found"))
        }
    }

    private fun account(token: String): Map<String, Any?> {
        val paid = flag("paid")
        val trial = flag("trial")
        return mapOf(
            "username" to "user",
            "email" to "user@service.example",
            "active" to true,
            "paid" to paid,
            "paid_until" to if (paid || trial) PAID_UNTIL else null,
            "trial" to trial,
            "subscription_url" to "https://api.service.example/api/app/sub/$token/",
            "pay_url" to "https://api.service.example/cabinet/pay/",
            "cabinet_url" to "https://api.service.example/cabinet/",
            "links" to links().map { mapOf("server" to it.substringAfter('#'), "link" to it) },
            "referral" to mapOf("enabled" to true, "url" to "https://www.service.example/r/user/", "invitee_days" to 7,
                "inviter_days" to 14),
        )
    }

    /** One AmneziaWG and one VLESS link, both at the stand-in's address. */
    fun links(): List<String> = listOf(
        "awg://${URLEncoder.encode(AWG_SERVER_KEY, "UTF-8")}@$ip:51820?address=10.8.0.2%2F32&dns=1.1.1.1" +
            "&mtu=1280&jc=4&jmin=40&jmax=70&s1=15&s2=20&h1=1&h2=2&h3=3&h4=4&keepalive=25#FreePnet%20AWG",
        "vless://$VLESS_UUID@$ip:443?type=tcp&security=reality&sni=www.service.example&fp=chrome" +
            "&pbk=${AWG_SERVER_KEY.trimEnd('=')}&sid=ab12&flow=xtls-rprx-vision#FreePnet%20VLESS",
    )

    private fun subscription(ex: HttpExchange, token: String) {
        if (!isValid(token)) return send(ex, 403, "")
        val plan = when {
            flag("paid") -> "paid"
            flag("trial") -> "trial"
            else -> "unpaid"
        }
        // A paid or trial account's subscription ends with the account; an unpaid one's ended yesterday.
        val expire = if (plan == "unpaid") System.currentTimeMillis() / 1000 - 86_400
            else Instant.parse(PAID_UNTIL).epochSecond
        // Every account gets the same traffic figures; only expire and subscription-plan follow
        // the paid and trial flags.
        ex.responseHeaders.add("subscription-userinfo", "upload=1073741824; download=2147483648; total=10737418240; expire=$expire")
        ex.responseHeaders.add("profile-title", "base64:" + Base64.getEncoder().encodeToString("FreePnet".toByteArray()))
        ex.responseHeaders.add("support-url", "https://t.me/freepnet_support")
        ex.responseHeaders.add("profile-web-page-url", "https://www.service.example/cabinet/")
        ex.responseHeaders.add("subscription-plan", plan)
        send(ex, 200, Base64.getEncoder().encodeToString(links().joinToString("\n").toByteArray()))
    }

    private fun send(ex: HttpExchange, code: Int, body: Any) {
        val bytes = (body as? String ?: gson.toJson(body)).toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun sha256Url(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
}
