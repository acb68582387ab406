/*
 * Turns a URI string into an AMNEZIAWG ProfileItem. The public key comes from the user-info part,
 * server and port from the authority, and settings from the query. parse returns null when the
 * key, a positive port, the query or a non-blank address is missing.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.getIdnHost
import com.belvetec.ang.util.Utils
import java.net.URI

object AmneziaWgFmt : FmtBase() {
    const val DEFAULT_MTU = 1280
    const val KEY_KEEPALIVE = "keepalive"

    val OBFUSCATION_KEYS = listOf(
        "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
        "h1", "h2", "h3", "h4",
        "i1", "i2", "i3", "i4", "i5"
    )

    fun parse(str: String): ProfileItem? {
        val uri = URI(Utils.fixIllegalUrl(str))

        val publicKey = Utils.decodeURIComponent(uri.rawUserInfo ?: "")
        if (publicKey.isEmpty()) return null
        if (uri.port <= 0) return null

        val rawQuery = uri.rawQuery
        if (rawQuery.isNullOrEmpty()) return null

        val queryParam = getQueryParam(uri)
        val localAddress = queryParam["address"]?.takeIf { it.isNotBlank() } ?: return null

        val config = ProfileItem.create(EConfigType.AMNEZIAWG)

        config.remarks = Utils.decodeURIComponent(uri.rawFragment ?: "").ifEmpty { "AmneziaWG" }
        config.server = uri.getIdnHost()
        config.serverPort = uri.port.toString()
        config.publicKey = publicKey
        config.localAddress = localAddress
        config.remoteDNS = queryParam["dns"] ?: ""
        // A missing or non-numeric mtu, such as "abc", falls back to 1280.
        config.mtu = queryParam["mtu"]?.toIntOrNull() ?: DEFAULT_MTU

        // Only these keys plus keepalive are copied, and empty values are dropped, so a query with
        // jc=4&s1= and no other listed keys yields just jc to 4.
        val keys = OBFUSCATION_KEYS + KEY_KEEPALIVE
        config.awgParams = keys
            .mapNotNull { key -> queryParam[key]?.takeIf { it.isNotEmpty() }?.let { key to it } }
            .toMap()

        return config
    }
}
