package com.belvetec.ang.dto

/** A GET for [com.belvetec.ang.util.HttpUtil]; a positive [httpPort] sends it through the local HTTP proxy. */
data class UrlContentRequest(
    val url: String,
    val timeout: Int,
    val httpPort: Int = 0,
    val basicAuthUsername: String? = null,
    val basicAuthPassword: String? = null,
)
