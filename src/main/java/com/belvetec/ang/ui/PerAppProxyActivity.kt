/*
 * Lists every installed app except this one, sorted by label ignoring case. The checked package
 * names are kept in a Compose state set that is loaded once from the stored comma-joined string.
 * Every toggle writes the whole set back, so the stored value always matches the screen. The VPN
 * service reads the same string in tunBuilder, so changes take effect on the next connection.
 */
package com.belvetec.ang.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar

/**
 * Per-app proxy: the installed apps, each with a check. The checked package names are stored
 * under [AppConfig.PREF_PER_APP_PROXY_SET], joined with ',', and the VPN service applies them.
 */
class PerAppProxyActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Computed once and kept across recompositions, so newly installed apps appear only when
        // the screen is opened again.
        val apps = remember {
            packageManager.getInstalledApplications(0)
                .filter { it.packageName != packageName }
                .map { it.packageName to it.loadLabel(packageManager).toString() }
                .sortedBy { it.second.lowercase() }
        }
        var selected by remember {
            mutableStateOf(
                MmkvManager.decodeSettingsString(AppConfig.PREF_PER_APP_PROXY_SET).orEmpty()
                    .split(',').filter { it.isNotEmpty() }.toSet()
            )
        }
        Scaffold(topBar = {
            AppTopBar(title = stringResource(R.string.title_per_app_proxy_settings), onBackClick = { finish() })
        }) { padding ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Keying rows by package name keeps each row's identity stable.
                items(apps, key = { it.first }) { (pkg, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = pkg in selected, role = Role.Checkbox) { checked ->
                                selected = if (checked) selected + pkg else selected - pkg
                                // Unchecking every app stores "", which tunBuilder treats as no
                                // per-app list and startXray as blank.
                                MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, selected.joinToString(","))
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(label, style = MaterialTheme.typography.bodyLarge)
                            Text(pkg, style = MaterialTheme.typography.bodySmall)
                        }
                        // A null onCheckedChange leaves the click to the row's toggleable, so the
                        // whole row is one target.
                        Checkbox(checked = pkg in selected, onCheckedChange = null)
                    }
                }
            }
        }
    }
}
