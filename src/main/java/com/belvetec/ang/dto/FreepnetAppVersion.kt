package com.belvetec.ang.dto

/** Body of /api/app/version/. */
data class FreepnetAppVersion(
    val version: String? = null,
    val url: String? = null,
    val size: Long = 0L,
)
