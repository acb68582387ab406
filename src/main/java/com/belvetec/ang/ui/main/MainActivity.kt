package com.belvetec.ang.ui.main

import android.content.Intent
import android.net.VpnService
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.FreepnetLogUploader
import com.belvetec.ang.handler.ServiceManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.ui.about.AboutActivity
import com.belvetec.ang.ui.account.AccountActivity
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.checkupdate.CheckUpdateActivity
import com.belvetec.ang.ui.logcat.LogcatActivity
import com.belvetec.ang.ui.settings.SettingsActivity
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: hosts [MainScreen], hands its actions to [MainViewModel] or [ServiceManager] and
 * opens the drawer's destinations.
 */
class MainActivity : BaseComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    /** The server being edited, with its guid. */
    private var editing by mutableStateOf<Pair<String, ProfileItem>?>(null)

    /** Starts the service once the user has allowed the app to act as a VPN. */
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) ServiceManager.startVService(this)
    }

    override fun onResume() {
        super.onResume()
        viewModel.readSettings()
    }

    @Composable
    override fun ScreenContent() {
        val edit = editing
        if (edit == null) {
            MainScreen(viewModel, ::onAction, ::onNavigate)
        } else {
            ServerEditorScreen(edit.second, onDismiss = { editing = null }) {
                viewModel.saveServer(edit.first, it)
                editing = null
            }
        }
    }

    private fun onAction(action: MainAction) {
        when (action) {
            MainAction.ToggleService -> toggleService()
            MainAction.RestartService -> ServiceManager.restartVService(this)
            MainAction.TestCurrentServer -> viewModel.testCurrentServer()
            MainAction.TestAllServers -> viewModel.testAllServers(real = false)
            MainAction.TestRealAllServers -> viewModel.testAllServers(real = true)
            MainAction.SortByTestResults -> viewModel.sortByTestResults()
            MainAction.RemoveAllServers -> viewModel.removeAllServers()
            MainAction.RemoveDuplicateServers -> viewModel.removeDuplicateServers()
            MainAction.RemoveInvalidServers -> viewModel.removeInvalidServers()
            MainAction.DismissQRCodeDialog -> viewModel.dismissQRCode()
            MainAction.ExportAll -> viewModel.exportAll()
            MainAction.LocateSelectedServer -> viewModel.locateSelectedServer()
            MainAction.UpdateSubscriptions -> viewModel.updateSubscriptions()
            is MainAction.RemoveServer -> viewModel.removeServer(action.guid)
            // The pages filter their rows by the query MainScreen hands them.
            is MainAction.Search -> Unit
            is MainAction.SelectGroup -> viewModel.selectGroup(action.groupId)
            is MainAction.SelectServer -> {
                viewModel.selectServer(action.guid)
                // A running service switches to the newly selected server.
                if (ServiceManager.isRunning.value) ServiceManager.restartVService(this)
            }
            is MainAction.EditServer -> editing = action.guid to action.profile
            is MainAction.OpenSubscriptionLink -> Utils.openUri(this, action.url)
        }
    }

    /** Stops a running service; otherwise starts it, asking for the VPN permission first in VPN mode. */
    private fun toggleService() {
        if (ServiceManager.isRunning.value) return ServiceManager.stopVService(this)
        val permission = if (SettingsManager.isVpnMode()) VpnService.prepare(this) else null
        if (permission != null) vpnPermission.launch(permission) else ServiceManager.startVService(this)
    }

    private fun onNavigate(destination: MainDestination) {
        when (destination) {
            MainDestination.Account -> open(AccountActivity::class.java)
            MainDestination.PerAppProxy -> open(PerAppProxyActivity::class.java)
            MainDestination.Settings -> open(SettingsActivity::class.java)
            MainDestination.CheckUpdate -> open(CheckUpdateActivity::class.java)
            MainDestination.Logcat -> open(LogcatActivity::class.java)
            MainDestination.SendLogs -> sendLogs()
            MainDestination.About -> open(AboutActivity::class.java)
        }
    }

    /** Starts one of the app's screens. */
    private fun open(activity: Class<*>) = startActivity(Intent(this, activity))

    /** Uploads the logs now, off the main thread, and says how it went. */
    private fun sendLogs() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { FreepnetLogUploader.collectAndSend(applicationContext, FreepnetLogUploader.Reason.MANUAL) }
                    .getOrElse { FreepnetLogUploader.Result.Failed(it.message.orEmpty()) }
            }
            val text = when (result) {
                FreepnetLogUploader.Result.Sent -> getString(R.string.logs_sent)
                FreepnetLogUploader.Result.NothingToSend -> getString(R.string.logs_nothing_to_send)
                FreepnetLogUploader.Result.NotLoggedIn -> getString(R.string.logs_not_logged_in)
                is FreepnetLogUploader.Result.Failed -> getString(R.string.logs_failed, result.message)
            }
            Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
        }
    }
}
