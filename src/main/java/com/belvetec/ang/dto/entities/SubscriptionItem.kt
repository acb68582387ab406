package com.belvetec.ang.dto.entities

/** A subscription: its URL, periodic update ([updateInterval] in minutes) and last usage info. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var autoUpdate: Boolean = false,
    var updateInterval: Long = 0L,
    var usageInfo: SubscriptionUsageInfo? = null,
)
