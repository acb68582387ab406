/*
 * Holds one server in a flat shape both protocols share: the share-link parsers fill it,
 * MmkvManager stores it as JSON under a guid, and later code reads the fields of its configType,
 * so fields the protocol does not use stay null.
 */
package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/**
 * A server profile. AmneziaWG uses the address, DNS, MTU and [awgParams] fields; VLESS uses [id]
 * (the user UUID) and the transport/security fields. [publicKey] is the AWG peer key or the
 * REALITY key.
 */
data class ProfileItem(
    val configType: EConfigType = EConfigType.VLESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var publicKey: String? = null,
    var localAddress: String? = null,
    var remoteDNS: String? = null,
    var mtu: Int? = null,
    var awgParams: Map<String, String>? = null,
    var id: String? = null,
    var flow: String? = null,
    var network: String? = null,
    var headerType: String? = null,
    var host: String? = null,
    var path: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var fingerPrint: String? = null,
    var alpn: String? = null,
    var shortId: String? = null,
    var spiderX: String? = null,
) {
    companion object {
        /**
         * Starts an empty profile of that kind for a parser to fill.
         */
        fun create(configType: EConfigType) = ProfileItem(configType = configType)
    }
}
