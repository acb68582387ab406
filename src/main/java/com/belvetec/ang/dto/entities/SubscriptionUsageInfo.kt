/*
 * Holds what SubscriptionInfoParser read from the last subscription download.
 */
package com.belvetec.ang.dto.entities

/**
 * Usage of a subscription as its server reports it: traffic in bytes ([total] <= 0 = unlimited),
 * [expire] in epoch seconds (<= 0 = none), plan ("unpaid", "trial", ...) and links for the card.
 * [details] is the raw usage header.
 */
data class SubscriptionUsageInfo(
    val upload: Long = 0L,
    val download: Long = 0L,
    val total: Long = 0L,
    val expire: Long = 0L,
    val title: String? = null,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
    val plan: String? = null,
    val details: String? = null,
) {
    /**
     * Traffic used so far; 1 GB up and 3 GB down give 4 GB.
     */
    val used: Long get() = upload + download
}
