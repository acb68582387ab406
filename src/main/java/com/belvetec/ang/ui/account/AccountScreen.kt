/*
 * Draws an account screen from the state flow of AccountViewModel, switching between four cases:
 * logged out, loading, error and logged in. The screen keeps no state of its own except the scroll
 * position. Every button hands its click back to the view model as a method reference or lambda,
 * and the next state it emits redraws the screen. LoggedInContent works out the subscription
 * status label and colour from the active, trial and paidUntil fields. It adds the referral card
 * only when referral data is present.
 */
package com.belvetec.ang.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer

/**
 * Account screen. Shows the Freepnet account (login and subscription state)
 * and forwards user actions to [AccountViewModel].
 */
@Composable
fun AccountScreen(
    viewModel: AccountViewModel,
    onBackClick: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so no
    // updates are gathered while the screen is in the background; each new state value triggers
    // recomposition.
    val uiState by viewModel.state.collectAsStateWithLifecycle()

    // Zero content insets mean innerPadding covers only the top bar; the bottom system bar space
    // comes from NavigationBarsSpacer at the end of the column instead.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.freepnet_account_title),
                onBackClick = onBackClick
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Copying the delegated uiState into a local val is what lets the is-branches smart
            // cast state to Error or LoggedIn, since a delegated property cannot be smart cast.
            when (val state = uiState) {
                AccountUiState.LoggedOut -> LoggedOutContent(onLogin = viewModel::login)
                // The spinner replaces all content, so no buttons are usable while loading.
                AccountUiState.Loading -> Box(
                    modifier = Modifier.fillMaxWidth().padding(48.dp),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
                is AccountUiState.Error -> {
                    // messageRes is a string resource id resolved here, so the message follows the
                    // device language.
                    Text(
                        text = stringResource(state.messageRes),
                        color = MaterialTheme.colorScheme.error
                    )
                    // Retry reuses refresh, the same action the logged-in Refresh button triggers.
                    Button(
                        onClick = { viewModel.refresh() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(stringResource(R.string.freepnet_retry)) }
                }
                is AccountUiState.LoggedIn -> LoggedInContent(
                    state = state,
                    onPay = viewModel::pay,
                    onConnect = viewModel::openMain,
                    onRefresh = { viewModel.refresh() },
                    onCabinet = viewModel::openCabinet,
                    onInvite = viewModel::inviteFriend,
                    onLogout = viewModel::logout
                )
            }
            // Placing the spacer inside the scrolling column lets the last button scroll clear of
            // the navigation bar.
            NavigationBarsSpacer()
        }
    }
}

@Composable
private fun LoggedOutContent(onLogin: () -> Unit) {
    // These composables emit straight into the caller's Column, so its 16dp spacedBy gap is added
    // around every item here, including this 32dp spacer.
    Spacer(Modifier.height(32.dp))
    // With a null contentDescription, accessibility services skip the logo.
    Image(
        painter = painterResource(id = R.drawable.ic_freepnet_logo),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(140.dp),
    )
    Text(
        text = stringResource(R.string.app_name),
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
    Text(
        text = stringResource(R.string.freepnet_login_description),
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(8.dp))
    // The 52dp height matches the pay button of the logged-in view.
    Button(onClick = onLogin, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text(stringResource(R.string.freepnet_login_button))
    }
}

@Composable
private fun LoggedInContent(
    state: AccountUiState.LoggedIn,
    onPay: () -> Unit,
    onConnect: () -> Unit,
    onRefresh: () -> Unit,
    onCabinet: () -> Unit,
    onInvite: () -> Unit,
    onLogout: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = stringResource(R.string.freepnet_login_label),
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = state.username,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // An empty email hides the line entirely rather than leaving a blank row.
            if (state.email.isNotEmpty()) {
                Text(
                    text = state.email,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(8.dp))
            // Branch order matters: an inactive account shows disabled even when paidUntil is set.
            // If active, trial is true and paidUntil is set, the trial-until text is shown. If
            // only paidUntil is set, the paid-until text is shown. If paidUntil is null, the
            // account shows unpaid even when trial is true. paidUntil is passed as the format
            // argument as-is.
            val (statusText, statusColor) = when {
                !state.active ->
                    stringResource(R.string.freepnet_status_disabled) to MaterialTheme.colorScheme.error
                state.paidUntil != null && state.trial ->
                    stringResource(R.string.freepnet_status_trial_until, state.paidUntil) to
                        MaterialTheme.colorScheme.primary
                state.paidUntil != null ->
                    stringResource(R.string.freepnet_status_paid_until, state.paidUntil) to
                        MaterialTheme.colorScheme.primary
                else ->
                    stringResource(R.string.freepnet_status_unpaid) to MaterialTheme.colorScheme.error
            }
            Text(
                text = statusText,
                style = MaterialTheme.typography.titleMedium,
                color = statusColor,
                fontWeight = FontWeight.Bold
            )
            // This repeats the trial branch above plus the active check, so the hint appears only
            // beside the trial-until status.
            if (state.active && state.trial && state.paidUntil != null) {
                Text(
                    text = stringResource(R.string.freepnet_trial_hint),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // serverCount fills the only placeholder of freepnet_server_count.
            Text(
                text = stringResource(R.string.freepnet_server_count, state.serverCount),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // Payment is offered only for active accounts.
    if (state.active) {
        // An account with a paidUntil value gets the extend label; one without gets the pay label.
        // Both call the same onPay.
        Button(onClick = onPay, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text(
                stringResource(
                    if (state.paidUntil != null) R.string.freepnet_extend else R.string.freepnet_pay
                )
            )
        }
    }
    // A null referral drops the whole invite card, including its button.
    state.referral?.let { referral ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.freepnet_invite_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // The argument order, inviteeDays then inviterDays, must match the placeholder
                // order in freepnet_invite_description.
                Text(
                    text = stringResource(
                        R.string.freepnet_invite_description,
                        referral.inviteeDays,
                        referral.inviterDays
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The invited, paid and bonusDays values fill the three placeholders of
                // freepnet_invite_stats in this order.
                Text(
                    text = stringResource(
                        R.string.freepnet_invite_stats,
                        referral.invited,
                        referral.paid,
                        referral.bonusDays
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(4.dp))
                Button(onClick = onInvite, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.freepnet_invite_button))
                }
            }
        }
    }
    // The connections button calls the view model's openMain.
    OutlinedButton(onClick = onConnect, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.freepnet_open_connections))
    }
    OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.freepnet_refresh))
    }
    TextButton(onClick = onCabinet, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.freepnet_open_cabinet))
    }
    // Logout goes last, as a low-emphasis text button; the screen switches to the login view only
    // when the view model emits LoggedOut.
    TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.freepnet_logout))
    }
}
