/*
 * Drives the account screen by holding its UI state in a StateFlow and sending one-off events
 * (open URL, share, open main) through _viewModelEvent. Network and auth calls run on
 * Dispatchers.IO inside launchOp, which cancels the previous operation so only the newest one
 * writes state. Login first sends out the authorize URL, then onAuthRedirect finishes the exchange
 * and calls loadAndSync. loadAndSync moves the state through Loading to LoggedIn, LoggedOut or
 * Error. Server groups are rebuilt with makeSetupGroupTab after a subscription sync, on logout and
 * when the session is rejected.
 */
package com.belvetec.ang.ui.account

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.handler.FreepnetUrls
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.util.LogUtil
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountViewModel(application: Application) : BaseViewModel(application) {

    /**
     * The state starts as Loading when a session exists, because init starts a refresh at once.
     * With no session it starts as LoggedOut and nothing is loaded.
     */
    private val _state = MutableStateFlow<AccountUiState>(
        if (FreepnetAccountManager.isLoggedIn()) AccountUiState.Loading else AccountUiState.LoggedOut
    )
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    /**
     * Only launchOp assigns this, so it holds the latest network or auth operation.
     */
    private var job: Job? = null

    init {
        // syncServers=false means opening the screen only reads the account and leaves server
        // groups untouched.
        if (FreepnetAccountManager.isLoggedIn()) refresh(syncServers = false)
    }

    fun login() {
        viewModelScope.launch {
            _viewModelEvent.send(AccountEvent.OpenUrl(FreepnetAccountManager.buildAuthorizeUrl()))
        }
    }

    fun onAuthRedirect(code: String?, state: String?, error: String?) {
        launchOp {
            try {
                withContext(Dispatchers.IO) { FreepnetAccountManager.completeLogin(code, state, error) }
            } catch (e: FreepnetAccountManager.LoginException) {
                LogUtil.w("com.freepnet.vpn", "FreePnet login failed: ${e.reason}")
                _state.value = AccountUiState.LoggedOut
                toastError(
                    if (e.reason == FreepnetAccountManager.LoginException.Reason.CANCELLED)
                        R.string.freepnet_login_cancelled else R.string.freepnet_login_failed
                )
                return@launchOp
            }
            // loadAndSync turns UnauthorizedException and IOException into state instead of
            // throwing, so success can only be judged from the state afterwards.
            loadAndSync(syncServers = true)
            // Only report success and navigate away if loading ended in the logged-in state.
            if (_state.value is AccountUiState.LoggedIn) {
                toastSuccess(R.string.freepnet_login_success)
                _viewModelEvent.send(AccountEvent.OpenMain)
            }
        }
    }

    fun refresh(syncServers: Boolean = true) {
        launchOp { loadAndSync(syncServers) }
    }

    fun pay() = openUrlFromState { it.payUrl }

    fun openCabinet() = openUrlFromState { it.cabinetUrl }

    fun inviteFriend() {
        // Does nothing unless the user is logged in with a referral. loadAndSync keeps a referral
        // only when it is enabled and has a non-empty url.
        val referral = (_state.value as? AccountUiState.LoggedIn)?.referral ?: return
        val text = getApplication<Application>().getString(
            R.string.freepnet_invite_share_text, referral.inviteeDays, referral.url
        )
        viewModelScope.launch { _viewModelEvent.send(AccountEvent.Share(text)) }
    }

    fun openMain() {
        viewModelScope.launch { _viewModelEvent.send(AccountEvent.OpenMain) }
    }

    fun logout() {
        launchOp {
            withContext(Dispatchers.IO) { FreepnetAccountManager.logout() }
            SettingsChangeManager.makeSetupGroupTab()
            _state.value = AccountUiState.LoggedOut
        }
    }

    private suspend fun loadAndSync(syncServers: Boolean) {
        _state.value = AccountUiState.Loading
        try {
            val (account, syncedCount) = withContext(Dispatchers.IO) {
                val account = FreepnetAccountManager.fetchAccount()
                account to (if (syncServers) FreepnetAccountManager.syncSubscription(account) else -1)
            }
            if (syncedCount >= 0) SettingsChangeManager.makeSetupGroupTab()
            // Null username and email become empty strings, URLs are passed through toSite, and
            // null links count as 0.
            _state.value = AccountUiState.LoggedIn(
                account.username.orEmpty(),
                account.email.orEmpty(),
                account.active,
                AccountFormat.dateTime(account.paidUntil),
                account.trial,
                account.payUrl?.let(FreepnetUrls::toSite),
                account.cabinetUrl?.let(FreepnetUrls::toSite),
                account.links?.size ?: 0,
                account.referral?.takeIf { it.enabled && !it.url.isNullOrEmpty() }
            )
        } catch (e: FreepnetAccountManager.UnauthorizedException) {
            // A rejected session rebuilds the groups and logs the user out. An IOException instead
            // keeps the session and shows Error.
            SettingsChangeManager.makeSetupGroupTab()
            _state.value = AccountUiState.LoggedOut
            toastError(R.string.freepnet_session_expired)
        } catch (e: IOException) {
            LogUtil.w("com.freepnet.vpn", "FreePnet account: load failed", e)
            _state.value = AccountUiState.Error(R.string.freepnet_network_error)
        }
    }

    private fun openUrlFromState(pick: (AccountUiState.LoggedIn) -> String?) {
        // A state other than LoggedIn, or a null picked URL, returns without sending any event.
        val url = pick(_state.value as? AccountUiState.LoggedIn ?: return) ?: return
        viewModelScope.launch { _viewModelEvent.send(AccountEvent.OpenUrl(url)) }
    }

    /** One network/auth operation at a time: a new one cancels the previous one. */
    private fun launchOp(block: suspend () -> Unit) {
        // A cancelled operation throws CancellationException when its withContext resumes. This
        // stops a stale refresh from overwriting the state set by a later logout or login.
        job?.cancel()
        job = viewModelScope.launch { block() }
    }
}
