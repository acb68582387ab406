/*
 * Builds a SubscriptionUsageInfo from a subscription download's headers; AngConfigManager stores
 * it with the subscription.
 */
package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import java.net.URI
import okhttp3.Headers

/**
 * Reads the usage info a subscription server sends with the subscription:
 * `subscription-userinfo: upload=..; download=..; total=..; expire=..` (bytes, epoch seconds),
 * `profile-title` (plain or `base64:`), `support-url`, `profile-web-page-url` and `subscription-plan`.
 */
object SubscriptionInfoParser {

    /** Null when the response carries none of these headers. */
    fun parse(headers: Headers): SubscriptionUsageInfo? {
        val userInfo = headers["subscription-userinfo"]
        val title = headers["profile-title"]?.let(::decodeTitle)
        // Only these three headers decide; a web page URL or plan alone still gives null.
        if (userInfo == null && title == null && headers["support-url"] == null) return null
        // "upload=1; Download=2" gives upload 1 and download 2; parts without '=' are skipped.
        val fields = userInfo.orEmpty().split(';').mapNotNull { part ->
            part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim().lowercase() to it[1].trim() }
        }.toMap()
        // Parsed as a double first, so "1.5e9" works and "12.7" becomes 12; anything else gives 0.
        fun num(key: String) = fields[key]?.toDoubleOrNull()?.toLong() ?: 0L
        return SubscriptionUsageInfo(
            upload = num("upload"),
            download = num("download"),
            total = num("total"),
            expire = num("expire"),
            title = title,
            supportUrl = headers["support-url"],
            webPageUrl = headers["profile-web-page-url"],
            plan = headers["subscription-plan"],
            details = userInfo,
        )
    }

    /** Telegram links (t.me, telegram.me, tg:) get the Telegram icon on the card. */
    fun isTelegramLink(url: String): Boolean {
        // A string the URI class rejects is not a Telegram link.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (uri.scheme.equals("tg", ignoreCase = true)) return true
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return false
        return host == "t.me" || host == "telegram.me" || host == "telegram.dog"
    }

    private fun decodeTitle(raw: String): String =
        if (raw.startsWith("base64:")) {
            // A title that fails to decode is kept as it came, prefix included.
            runCatching { String(Base64.decode(raw.removePrefix("base64:"), Base64.DEFAULT)) }.getOrDefault(raw)
        } else {
            raw
        }
}
