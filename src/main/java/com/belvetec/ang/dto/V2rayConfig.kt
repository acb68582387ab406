package com.belvetec.ang.dto

/** Xray JSON config (Gson); the parts the app sets. */
data class V2rayConfig(
    var routing: RoutingBean = RoutingBean(),
) {
    data class RoutingBean(
        var domainStrategy: String = "AsIs",
        var rules: MutableList<RulesBean> = mutableListOf(),
    ) {
        data class RulesBean(
            var type: String = "field",
            var outboundTag: String = "",
            var domain: List<String>? = null,
            var ip: List<String>? = null,
        )
    }
}
