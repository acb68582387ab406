package com.belvetec.ang.dto

/** Result of an update check; [size] is the download size in bytes, 0 if unknown. */
data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val downloadUrl: String? = null,
    val size: Long = 0L,
)
