/*
 * Fetches a URL's body over HttpURLConnection, optionally through a local HTTP proxy. Every
 * failure is logged and turned into null.
 */
package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.Base64

/** Plain HTTP GETs over [HttpURLConnection]. */
object HttpUtil {

    /**
     * Body of a GET of [UrlContentRequest.url], or null on any failure or non-2xx answer. With a
     * positive httpPort the request goes through the local HTTP proxy on that port, with basic
     * proxy auth when a user name is given.
     */
    fun getUrlContent(request: UrlContentRequest): String? {
        // conn is declared outside try so that finally can disconnect it on every path, including
        // the early return.
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(request.url)
            conn = (if (request.httpPort > 0) {
                url.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", request.httpPort)))
            } else {
                url.openConnection()
            }) as HttpURLConnection
            // Both timeouts use the same value, in milliseconds. For HttpURLConnection, 0 means no
            // limit.
            conn.connectTimeout = request.timeout
            conn.readTimeout = request.timeout
            if (request.httpPort > 0 && !request.basicAuthUsername.isNullOrEmpty()) {
                // A null password becomes an empty one. For example, user "u" gives "u:" before
                // base64 encoding.
                val auth = "${request.basicAuthUsername}:${request.basicAuthPassword.orEmpty()}"
                conn.setRequestProperty(
                    "Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.toByteArray())
                )
            }
            // Reading responseCode sends the request. A 404, for example, returns null without the
            // body being read.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            // Catches every failure, including a non-HTTP URL whose connection fails the cast
            // above.
            LogUtil.w("com.freepnet.vpn", "GET ${request.url} failed", e)
            null
        } finally {
            conn?.disconnect()
        }
    }
}
