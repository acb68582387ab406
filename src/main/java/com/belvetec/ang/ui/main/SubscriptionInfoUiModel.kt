package com.belvetec.ang.ui.main

/**
 * Данные блока с информацией о подписке.
 */
data class SubscriptionInfoUiModel(
    val title: String?,
    val usedBytes: Long,
    val totalBytes: Long,
    /** Доля использованного трафика (used/total), либо null. */
    val trafficFraction: Float?,
    /** Дата окончания подписки в мс, либо null. */
    val expireMillis: Long?,
    /** true если подписка уже истекла. */
    val expired: Boolean,
    val supportUrl: String?,
    val webPageUrl: String?,
    /** Кодовое название тарифа. */
    val plan: String? = null,
) {
    /** Трафика использовано 90% и больше. */
    val trafficLow: Boolean
        get() = trafficFraction != null && trafficFraction >= TRAFFIC_WARNING_FRACTION

    companion object {
        /**
         * Inclusive threshold: trafficLow is true at exactly 0.9, e.g. 900 of 1000 bytes used. It
         * is always false when trafficFraction is null.
         */
        const val TRAFFIC_WARNING_FRACTION = 0.9f
    }
}
