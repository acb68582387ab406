package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo

/** One group tab of the main screen: a subscription. */
data class GroupMapItem(
    val id: String,
    val remarks: String,
    val usageInfo: SubscriptionUsageInfo?,
)
