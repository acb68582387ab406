package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.getIdnHost
import com.belvetec.ang.util.Utils
import java.net.URI

/**
 * VLESS share links: `vless://<uuid>@<host>:<port>?type=&security=&sni=&fp=&pbk=&sid=&spx=&flow=
 * &host=&path=&serviceName=&headerType=&alpn=#<remarks>`.
 */
object VlessFmt : FmtBase() {

    /** The profile of [str], or null when it is no VLESS link or lacks the UUID, host or port. */
    fun parse(str: String): ProfileItem? {
        if (!str.startsWith(EConfigType.VLESS.protocolScheme)) return null
        // A link the URI class cannot parse gives null, not an exception.
        val uri = runCatching { URI(Utils.fixIllegalUrl(str)) }.getOrNull() ?: return null
        val id = Utils.decodeURIComponent(uri.rawUserInfo.orEmpty())
        // uri.port is -1 when the link has no port, so this rejects that too.
        if (id.isEmpty() || uri.host.isNullOrEmpty() || uri.port <= 0) return null
        val q = getQueryParam(uri)

        val config = ProfileItem.create(EConfigType.VLESS)
        config.remarks = Utils.decodeURIComponent(uri.rawFragment.orEmpty()).ifEmpty { "VLESS" }
        config.server = uri.getIdnHost()
        config.serverPort = uri.port.toString()
        config.id = id
        // Only type and security have defaults ("tcp", "none"); any other missing parameter stays
        // null.
        config.network = q["type"] ?: "tcp"
        config.headerType = q["headerType"]
        config.host = q["host"]
        // gRPC carries its service name where other transports carry the path.
        config.path = q["path"] ?: q["serviceName"]
        config.security = q["security"] ?: "none"
        config.sni = q["sni"]
        config.fingerPrint = q["fp"]
        config.alpn = q["alpn"]
        config.publicKey = q["pbk"]
        config.shortId = q["sid"]
        config.spiderX = q["spx"]
        config.flow = q["flow"]
        return config
    }
}
