package com.belvetec.ang.dto.entities

/** A stored subscription with its id. */
data class SubscriptionCache(
    val guid: String,
    val subscription: SubscriptionItem,
)
