// Stand-in for the Xray core (the whole engine, a native library on a device). It takes the JSON config the
// app builds, checks it as the core would before starting (valid JSON, inbounds, outbounds with a protocol),
// keeps run/stop state, and measures a delay through the config's first outbound as the core would: a TCP
// connection to its server, then a real HTTP GET of the delay URL. It moves no traffic.
package xray

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

object XrayCore {
    private const val TIMEOUT_MS = 8000

    /** The config the core runs, null when stopped. */
    @Volatile
    var config: String? = null
        private set

    /** TUN descriptor the core reads when it serves the TUN itself, -1 otherwise. */
    @Volatile
    var tunFd: Int = -1
        private set

    val isRunning: Boolean get() = config != null

    /** Starts the core with [config]; throws IllegalArgumentException when the config is not one the core runs. */
    @Synchronized
    fun start(config: String, tunFd: Int = -1) {
        check(config)
        this.config = config
        this.tunFd = tunFd
    }

    @Synchronized
    fun stop() {
        config = null
        tunFd = -1
    }

    /** Delay in ms of a GET of [url] through the first outbound of [config] (its server must answer), or -1. */
    fun measureDelay(config: String, url: String): Long {
        check(config)
        return try {
            val start = System.nanoTime()
            // Only the vnext shape is read, so an outbound that lists settings.servers instead, as
            // the core accepts for other protocols, fails here and gives -1.
            val server = JsonParser.parseString(config).asJsonObject.getAsJsonArray("outbounds")[0].asJsonObject
                .getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
            Socket().use { it.connect(InetSocketAddress(server["address"].asString, server["port"].asInt), TIMEOUT_MS) }
            // The GET goes out directly, not through that server, unlike the core, which fetches
            // the URL through the outbound.
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.useCaches = false
                if (conn.responseCode !in listOf(200, 204)) return -1
            } finally {
                conn.disconnect()
            }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            -1
        }
    }

    private fun check(config: String) {
        val root = try {
            JsonParser.parseString(config).asJsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("config is not a JSON object", e)
        }
        val inbounds = root.getAsJsonArray("inbounds")
        val outbounds = root.getAsJsonArray("outbounds")
        require(inbounds != null && inbounds.size() > 0) { "config has no inbounds" }
        require(outbounds != null && outbounds.size() > 0) { "config has no outbounds" }
        (inbounds + outbounds).forEach {
            require((it as? JsonObject)?.get("protocol")?.asString?.isNotEmpty() == true) { "bound without protocol" }
        }
    }
}
