/*
 * Builds the Xray JSON config from a VLESS profile and the stored settings, and builds the
 * tun2socks YAML that points at the same local SOCKS inbound. genConfig assembles the config:
 * inbounds and proxyOutbound supply the setting-heavy parts, and the bool/str/list readers take
 * values from MmkvManager with defaults. The proxy outbound is listed first, so Xray uses it for
 * traffic that no rule matches; fragment and dns-out are appended after it. Routing rules are
 * appended in order: the port-53 DNS rule first, then FreepnetDirect, then FreepnetRuRouting, and
 * Xray takes the first rule that matches. Both outputs read the SOCKS port from SettingsManager,
 * so the port must be picked before either is built.
 */
package com.belvetec.ang.handler

import android.content.Context
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.dto.V2rayConfig.InboundBean
import com.belvetec.ang.dto.V2rayConfig.InboundBean.SniffingBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.MuxBean
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.JsonUtil

/**
 * Builds the Xray core's JSON config for a VLESS profile from the settings the screens store (log level,
 * local SOCKS/HTTP inbounds, sniffing, mux, fragment, DNS), with routing that holds the FreePnet direct
 * rules; and the tun2socks config that feeds the TUN to the SOCKS inbound.
 */
object V2rayConfigManager {

    fun genConfig(context: Context, profile: ProfileItem): String {
        // Any other type throws IllegalArgumentException before any setting is read. The service's
        // connect catches it and shows this message as the failure.
        require(profile.configType == EConfigType.VLESS) { "the core runs VLESS profiles, not ${profile.configType}" }
        // Read once and used for both the fragment outbound and the proxy's sockopt, so the two
        // always agree.
        val fragment = bool(AppConfig.PREF_FRAGMENT_ENABLED, false)
        val fakeDns = bool(AppConfig.PREF_FAKE_DNS_ENABLED, false)
        val config = V2rayConfig(
            log = V2rayConfig.LogBean(str(AppConfig.PREF_CORE_LOGLEVEL, "warning")),
            inbounds = inbounds(fakeDns),
            outbounds = mutableListOf(
                proxyOutbound(profile, fragment),
                OutboundBean("direct", "freedom"),
                OutboundBean("block", "blackhole"),
            ),
            dns = V2rayConfig.DnsBean(
                servers = ((if (fakeDns) listOf("fakedns") else emptyList()) +
                    list(AppConfig.PREF_REMOTE_DNS).ifEmpty { listOf(AppConfig.DNS_AGENT) } +
                    list(AppConfig.PREF_DOMESTIC_DNS)).distinct(),
                hosts = list(AppConfig.PREF_DNS_HOSTS).mapNotNull { entry ->
                    entry.split(':', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
                }.toMap().ifEmpty { null },
            ),
        )
        // The outbound is tagged "fragment", the same tag that proxyOutbound's dialerProxy names.
        // Its values are passed as strings, and a blank setting falls back to the default shown.
        if (fragment) {
            config.outbounds += OutboundBean(
                "fragment", "freedom", settings = mapOf(
                    "fragment" to mapOf(
                        "packets" to str(AppConfig.PREF_FRAGMENT_PACKETS, "tlshello"),
                        "length" to str(AppConfig.PREF_FRAGMENT_LENGTH, "50-100"),
                        "interval" to str(AppConfig.PREF_FRAGMENT_INTERVAL, "10-20"),
                        "maxSplit" to str(AppConfig.PREF_FRAGMENT_MAX_SPLIT, "10"),
                    )
                )
            )
        }
        // Local DNS, and fake DNS whose answers come from it: DNS queries go to the core's DNS.
        if (fakeDns) config.fakedns = listOf(mapOf("ipPool" to "198.18.0.0/15", "poolSize" to 10000))
        // The dns-out rule is added before the FreepnetDirect and FreepnetRuRouting rules. Because
        // Xray takes the first matching rule, port-53 traffic reaches the core's DNS before any
        // direct rule can match it.
        if (fakeDns || bool(AppConfig.PREF_LOCAL_DNS_ENABLED, false)) {
            config.outbounds += OutboundBean("dns-out", "dns")
            config.routing.rules += V2rayConfig.RoutingBean.RulesBean(outboundTag = "dns-out", port = "53")
        }
        config.routing.rules += FreepnetDirect.routingRule()
        config.routing.rules += FreepnetRuRouting.routingRules(context)
        return JsonUtil.toJson(config)
    }

    /** hev-style tun2socks config: the TUN's MTU and the local SOCKS inbound with its credentials. */
    fun genTun2SocksConfig(mtu: Int): String = buildString {
        appendLine("tunnel:")
        appendLine("  mtu: $mtu")
        appendLine("socks5:")
        // This must equal the SOCKS inbound port in genConfig, so SettingsManager.pickSocksPort
        // has to run before both are built.
        appendLine("  port: ${SettingsManager.getSocksPort()}")
        appendLine("  address: 127.0.0.1")
        appendLine("  udp: 'udp'")
        // Each credential line is written only when its value is non-null.
        SettingsManager.getSocksUsername()?.let { appendLine("  username: '$it'") }
        SettingsManager.getSocksPassword()?.let { appendLine("  password: '$it'") }
        appendLine("misc:")
        appendLine("  log-level: ${str(AppConfig.PREF_HEV_TUNNEL_LOGLEVEL, "warn")}")
        appendLine("  read-write-timeout: ${str(AppConfig.PREF_HEV_TUNNEL_RW_TIMEOUT, "60000")}")
    }

    /**
     * Both inbounds listen on every interface when proxy sharing is on, and on loopback otherwise.
     * They also share one accounts list and one SniffingBean, so adding fakedns to destOverride
     * affects both.
     */
    private fun inbounds(fakeDns: Boolean): MutableList<InboundBean> {
        val listen = if (bool(AppConfig.PREF_PROXY_SHARING_ENABLED, false)) "0.0.0.0" else "127.0.0.1"
        val user = SettingsManager.getSocksUsername()
        val pass = SettingsManager.getSocksPassword()
        // Auth needs both values. If either is null, accounts is null and the SOCKS inbound uses
        // "noauth".
        val accounts = if (user != null && pass != null) listOf(mapOf("user" to user, "pass" to pass)) else null
        val sniffing = SniffingBean(
            enabled = bool(AppConfig.PREF_SNIFFING_ENABLED, true),
            routeOnly = bool(AppConfig.PREF_ROUTE_ONLY_ENABLED, false),
        )
        if (fakeDns) sniffing.destOverride += "fakedns"
        val socks = mapOf(
            "auth" to if (accounts == null) "noauth" else "password",
            "accounts" to accounts,
            "udp" to bool(AppConfig.PREF_SOCKS_ENABLE_UDP, true),
        )
        // With the core on the TUN itself the SOCKS listener runs as the "Local SOCKS proxy" setting says.
        val socksOn = !SettingsManager.isVpnMode() || bool(AppConfig.PREF_USE_HEVTUN, true) ||
            bool(AppConfig.PREF_ENABLE_LOCAL_PROXY, true)
        // takeIf yields null when socksOn is false, and listOfNotNull then drops that entry.
        return listOfNotNull(
            InboundBean("socks", SettingsManager.getSocksPort(), "socks", listen, socks, sniffing).takeIf { socksOn },
            InboundBean("http", SettingsManager.getHttpPort(), "http", listen, mapOf("accounts" to accounts), sniffing),
        ).toMutableList()
    }

    /**
     * Maps the profile fields to a VLESS outbound tagged "proxy". Empty flow and empty host become
     * null, an empty network becomes "tcp", and a non-numeric serverPort becomes a null port.
     */
    private fun proxyOutbound(p: ProfileItem, fragment: Boolean): OutboundBean {
        val user = mapOf("id" to p.id, "encryption" to "none", "flow" to p.flow?.ifEmpty { null })
        val vnext = mapOf("address" to p.server, "port" to p.serverPort?.toIntOrNull(), "users" to listOf(user))
        val network = p.network?.ifEmpty { null } ?: "tcp"
        val stream = mutableMapOf<String, Any?>("network" to network, "security" to p.security)
        val tls = mapOf(
            "serverName" to p.sni,
            "fingerprint" to p.fingerPrint,
            "alpn" to p.alpn?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
        )
        // TLS settings are added only for "tls" or "reality". For reality, the server name,
        // fingerprint and ALPN are merged into a new map together with the reality keys.
        when (p.security) {
            "tls" -> stream["tlsSettings"] = tls
            "reality" -> stream["realitySettings"] =
                tls + mapOf("publicKey" to p.publicKey, "shortId" to p.shortId, "spiderX" to p.spiderX)
        }
        val hostHeader = p.host?.ifEmpty { null }
        // The key is built from the network name, so "ws" gives "wsSettings". Networks not listed
        // here get no transport settings, and plain tcp gets them only with an http header type;
        // then the request path defaults to "/", and the Host list is empty when no host is set.
        when (network) {
            "ws", "httpupgrade" -> stream["${network}Settings"] = mapOf("path" to p.path, "host" to hostHeader)
            "grpc" -> stream["grpcSettings"] = mapOf("serviceName" to p.path)
            "tcp" -> if (p.headerType == "http") stream["tcpSettings"] = mapOf(
                "header" to mapOf(
                    "type" to "http",
                    "request" to mapOf("path" to listOf(p.path ?: "/"), "headers" to mapOf("Host" to listOfNotNull(hostHeader))),
                )
            )
        }
        // Makes the proxy dial through the "fragment" outbound that genConfig adds under the same
        // flag.
        if (fragment) stream["sockopt"] = mapOf("dialerProxy" to "fragment")
        // XTLS flows do not run over mux.
        val mux = MuxBean(
            enabled = bool(AppConfig.PREF_MUX_ENABLED, false) && p.flow.isNullOrEmpty(),
            concurrency = str(AppConfig.PREF_MUX_CONCURRENCY, "8").toIntOrNull() ?: 8,
            xudpConcurrency = str(AppConfig.PREF_MUX_XUDP_CONCURRENCY, "8").toIntOrNull() ?: 8,
            xudpProxyUDP443 = str(AppConfig.PREF_MUX_XUDP_QUIC, "reject"),
        )
        return OutboundBean("proxy", "vless", mapOf("vnext" to listOf(vnext)), stream, mux)
    }

    private fun bool(key: String, default: Boolean) = MmkvManager.decodeSettingsBool(key, default)

    /**
     * A blank stored value counts as missing, so "  " returns the default.
     */
    private fun str(key: String, default: String) = MmkvManager.decodeSettingsString(key)?.ifBlank { null } ?: default

    /**
     * A missing key gives an empty list. For example, " a, ,b" gives [a, b].
     */
    private fun list(key: String) =
        MmkvManager.decodeSettingsString(key).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
