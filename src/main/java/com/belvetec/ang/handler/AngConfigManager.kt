/*
 * Turns share links into stored server profiles. A subscription update downloads the body and
 * usage headers, splits the body with decodeLinks, parses each link with parseLink and rewrites
 * the subscription's server list in MmkvManager, reusing guids; shareConfig goes the other way,
 * rebuilding a link from the stored one and the edited profile.
 */
package com.belvetec.ang.handler

import android.util.Base64
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.fmt.AmneziaWgFmt
import com.belvetec.ang.fmt.VlessFmt
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Imports servers from share links and subscriptions. */
object AngConfigManager {

    /** Outcome of an import: how many servers were stored. */
    data class ImportResult(val configCount: Int)

    /**
     * One client for all downloads, built on first use: 15 s to connect, 20 s per read.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Downloads the subscription and replaces its servers with the links of the body (plain or
     * base64, one link per line). A server whose link is unchanged keeps its guid, so the
     * selection survives an update. The usage headers go to the subscription. Throws
     * IOException when the download fails.
     */
    fun updateConfigViaSub(sub: SubscriptionCache): ImportResult {
        val subId = sub.guid
        var url = sub.subscription.url
        // The account subscription's URL is first passed through
        // FreepnetAwgManager.subscriptionUrl.
        if (subId == FreepnetAccountManager.SUBSCRIPTION_ID) url = FreepnetAwgManager.subscriptionUrl(url)
        val request = Request.Builder().url(url).header("User-Agent", "FreePnet").get().build()
        // use closes the response; a non-2xx status throws before the body is read.
        val (body, usage) = client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body.string() to SubscriptionInfoParser.parse(resp.headers)
        }

        val oldGuids = MmkvManager.decodeServerList(subId)
        // Maps each stored link to its guid, so an unchanged link finds its server again.
        val guidByRaw = oldGuids.associateBy { MmkvManager.decodeServerRaw(it) }
        val newGuids = decodeLinks(body).mapNotNull { link ->
            val profile = parseLink(link) ?: return@mapNotNull null
            profile.subscriptionId = subId
            MmkvManager.encodeServerConfig(guidByRaw[link].orEmpty(), profile)
                .also { MmkvManager.encodeServerRaw(it, link) }
        }.distinct()
        // Read before the removals, because removeServer clears the selection of a removed server.
        val selected = MmkvManager.getSelectServer()
        val removed = oldGuids.filterNot { it in newGuids }
        removed.forEach { MmkvManager.removeServer(it) }
        // A selected server that the update dropped hands the selection to the first new one.
        if (selected in removed) newGuids.firstOrNull()?.let { MmkvManager.setSelectServer(it) }
        MmkvManager.encodeServerList(subId, newGuids)

        (MmkvManager.decodeSubscription(subId) ?: sub.subscription).let { item ->
            item.usageInfo = usage
            // The stored copy wins over the one passed in, so only usageInfo changes; a null usage
            // clears the old one.
            MmkvManager.encodeSubscription(subId, item)
        }
        LogUtil.i("com.freepnet.vpn", "Subscription $subId: ${newGuids.size} servers")
        return ImportResult(newGuids.size)
    }

    /**
     * The share link of a server as it now stands: the link it was imported from with the fields
     * the server editor changes (name, address, port, UUID or AWG key, and the query's sni and pbk,
     * or address, dns and mtu) taken from its profile. Null for a server imported from no link.
     */
    fun shareConfig(guid: String): String? {
        val raw = MmkvManager.decodeServerRaw(guid) ?: return null
        val p = MmkvManager.decodeServerConfig(guid) ?: return raw
        val uri = URI(Utils.fixIllegalUrl(raw))
        val awg = p.configType == EConfigType.AMNEZIAWG
        // Only these query keys come from the profile; every other parameter keeps its value from
        // the stored link.
        val edits = if (awg) {
            mapOf("address" to p.localAddress, "dns" to p.remoteDNS, "mtu" to p.mtu?.toString())
        } else {
            mapOf("sni" to p.sni, "pbk" to p.publicKey)
        }
        // Percent-encoding with %20 for a space, as the parsers keep '+' as it is.
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8").replace("+", "%20") }
        // A field emptied in the editor (null) leaves the query.
        val query = ((if (awg) AmneziaWgFmt else VlessFmt).getQueryParam(uri) + edits)
            .mapNotNull { (k, v) -> v?.let { "${enc(k)}=${enc(it)}" } }.joinToString("&")
        // An IPv6 address needs brackets in a URI.
        val host = p.server.orEmpty().let { if (':' in it) "[$it]" else it }
        val user = enc((if (awg) p.publicKey else p.id).orEmpty())
        return "${uri.scheme}://$user@$host:${p.serverPort.orEmpty()}${uri.rawPath.orEmpty()}?$query#${enc(p.remarks)}"
    }

    /** A profile for an AmneziaWG or VLESS link, null for any other or a broken one. */
    fun parseLink(link: String): ProfileItem? = try {
        // A parser's exception is logged and the link skipped, so one bad line does not stop an
        // import.
        when {
            link.startsWith(EConfigType.AMNEZIAWG.protocolScheme) -> AmneziaWgFmt.parse(link)
            link.startsWith(EConfigType.VLESS.protocolScheme) -> VlessFmt.parse(link)
            else -> null
        }
    } catch (e: Exception) {
        LogUtil.w("com.freepnet.vpn", "Bad share link skipped", e)
        null
    }

    /** The lines of a subscription body, base64-decoded first unless it already holds links. */
    private fun decodeLinks(body: String): List<String> {
        // A body containing "://" anywhere is read as plain text.
        val text = if (body.contains("://")) {
            body
        } else {
            // Either alphabet: the URL-safe one is mapped onto the standard one first.
            val standard = body.trim().replace('-', '+').replace('_', '/')
            // If decoding fails, the body is split as it came.
            runCatching { String(Base64.decode(standard, Base64.DEFAULT)) }.getOrDefault(body)
        }
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }
}
