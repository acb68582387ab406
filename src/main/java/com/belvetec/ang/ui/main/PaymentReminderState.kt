package com.belvetec.ang.ui.main

/**
 * Состояния напоминания об оплате:
 *
 *  - **Soon** — подписка скоро закончится: сколько дней осталось и пробный ли это период.
 *
 *  - **Expired** — подписка истекла.
 */
sealed interface PaymentReminderState {
    data class Soon(val daysLeft: Int, val trial: Boolean) : PaymentReminderState
    /**
     * Expired carries no data, so it is one shared object with no fields.
     */
    data object Expired : PaymentReminderState
}
