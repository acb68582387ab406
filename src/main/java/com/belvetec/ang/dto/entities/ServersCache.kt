package com.belvetec.ang.dto.entities

/** A server of a group with its last test result (0 = untested, -1 = failed). */
data class ServersCache(
    val guid: String,
    val profile: ProfileItem,
    val testDelayMillis: Long = 0L,
)
