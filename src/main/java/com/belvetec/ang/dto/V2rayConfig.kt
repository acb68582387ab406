/*
 * Models the Xray JSON config as mutable Gson beans whose property names are the JSON keys: the
 * top level holds the log level, local inbounds, outbounds, DNS, routing rules and optional fake
 * DNS, and each nested bean maps one JSON object.
 */
package com.belvetec.ang.dto

/** Xray JSON config (Gson); the parts the app sets. Protocol-specific settings are plain maps. */
data class V2rayConfig(
    var log: LogBean = LogBean(),
    var inbounds: MutableList<InboundBean> = mutableListOf(),
    var outbounds: MutableList<OutboundBean> = mutableListOf(),
    var dns: DnsBean? = null,
    var routing: RoutingBean = RoutingBean(),
    var fakedns: List<Map<String, Any>>? = null,
) {
    data class LogBean(var loglevel: String = "warning")

    data class InboundBean(
        var tag: String,
        var port: Int,
        var protocol: String,
        var listen: String = "127.0.0.1",
        var settings: Map<String, Any?>? = null,
        var sniffing: SniffingBean? = null,
    ) {
        /**
         * Sniffing reads HTTP and TLS destinations by default; routeOnly uses the sniffed name for
         * routing alone.
         */
        data class SniffingBean(
            var enabled: Boolean,
            var destOverride: List<String> = listOf("http", "tls"),
            var routeOnly: Boolean = false,
        )
    }

    data class OutboundBean(
        var tag: String,
        var protocol: String,
        var settings: Map<String, Any?>? = null,
        var streamSettings: Map<String, Any?>? = null,
        var mux: MuxBean? = null,
    ) {
        /**
         * The xudp fields govern UDP over mux; by default UDP to port 443 is rejected instead of
         * muxed.
         */
        data class MuxBean(
            var enabled: Boolean,
            var concurrency: Int = 8,
            var xudpConcurrency: Int = 8,
            var xudpProxyUDP443: String = "reject",
        )
    }

    data class DnsBean(
        var servers: List<String>,
        var hosts: Map<String, String>? = null,
    )

    data class RoutingBean(
        var domainStrategy: String = "AsIs",
        var rules: MutableList<RulesBean> = mutableListOf(),
    ) {
        /**
         * A "field" rule sends traffic matching domain, ip or port to outboundTag; port is a
         * string so it can hold a range such as "1000-2000".
         */
        data class RulesBean(
            var type: String = "field",
            var outboundTag: String = "",
            var domain: List<String>? = null,
            var ip: List<String>? = null,
            var port: String? = null,
        )
    }
}
