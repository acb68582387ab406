/*
 * Models the account screen as one of four states: loading, an error carrying a string resource,
 * logged out, or logged in with profile, subscription, links, server count and referral data. The
 * nullable fields require the screen to handle their absence.
 */
package com.belvetec.ang.ui.account

import androidx.annotation.StringRes
import com.belvetec.ang.handler.FreepnetAccountManager

/** Состояния экрана личного кабинета. */
sealed interface AccountUiState {
    data object Loading : AccountUiState

    data class Error(@StringRes val messageRes: Int) : AccountUiState

    data object LoggedOut : AccountUiState

    data class LoggedIn(
        val username: String,
        val email: String,
        val active: Boolean,
        val paidUntil: String?,
        val trial: Boolean,
        val payUrl: String?,
        val cabinetUrl: String?,
        val serverCount: Int,
        val referral: FreepnetAccountManager.Referral?,
    ) : AccountUiState
}
