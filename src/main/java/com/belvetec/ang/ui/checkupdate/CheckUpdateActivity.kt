/*
 * A screen where the user can run an update check and then see its outcome in a dialog. The
 * activity only hosts the composable, which reads three flows from the shared view model: loading
 * state, dialog visibility and the update result. Tapping the menu item calls the view model's
 * check, and the top bar shows progress while loading is true. The dialog appears only when the
 * visibility flag is set and a result exists; confirming closes it and opens the result's download
 * link.
 */
package com.belvetec.ang.ui.checkupdate

import android.text.format.Formatter
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.AppTopBar
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.VersionInfoBlock
import com.belvetec.ang.ui.compose.verticalScrollbar
import com.belvetec.ang.util.Utils

/**
 * Drawer "Check for updates": hosts [CheckUpdateScreen]; back closes the screen.
 */
class CheckUpdateActivity : BaseComponentActivity() {

    /**
     * viewModels() ties the instance to this activity, so its state outlives configuration changes
     * such as rotation.
     */
    private val viewModel: CheckUpdateViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        CheckUpdateScreen(viewModel = viewModel, onBackClick = { finish() })
    }
}

/**
 * Composable content for the Check Update screen
 */
@Composable
fun CheckUpdateScreen(
    viewModel: CheckUpdateViewModel,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED; this value drives the top bar's
    // progress indicator.
    val isLoading by viewModel.isLoading().collectAsStateWithLifecycle()
    val showUpdateDialog by viewModel.showUpdateDialog.collectAsStateWithLifecycle()
    val updateResult by viewModel.updateResult.collectAsStateWithLifecycle()

    // The version shown is the fixed literal "1.0.22" formatted into the resource string, not a
    // value read at runtime.
    val versionText = stringResource(R.string.freepnet_version, "1.0.22")

    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.update_check_for_update),
                onBackClick = onBackClick,
                showProgress = isLoading
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // remember(viewModel) keeps the same click lambda across recompositions, so the item
            // is not handed a new callback on each pass.
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_check_update_24dp),
                title = stringResource(R.string.update_check_for_update),
                onClick = remember(viewModel) { { viewModel.checkForUpdates() } }
            )

            VersionInfoBlock(versionText = versionText)

            NavigationBarsSpacer()
        }
    }

    // Update dialog, shown only when a result is present
    if (showUpdateDialog && updateResult != null) {
        // A local copy is needed because a delegated property cannot be smart-cast; the check just
        // above ensures it is non-null during this composition.
        val result: CheckUpdateResult = updateResult!!
        // Extract color outside of lambda
        val surfaceColor = MaterialTheme.colorScheme.surface

        // Tapping outside or pressing back calls the same dismiss method; a null latestVersion is
        // shown as an empty string. The size suffix appears only for a positive size, e.g. 1500000
        // bytes gives a suffix like " (1.5 MB)", while 0 gives none.
        AlertDialog(
            onDismissRequest = remember(viewModel) { { viewModel.dismissUpdateDialog() } },
            title = { Text(text = stringResource(R.string.update_new_version_found, result.latestVersion ?: "")) },
            text = {
                val scrollState = rememberScrollState()
                val sizeText = if (result.size > 0) {
                    " (${Formatter.formatShortFileSize(context, result.size)})"
                } else ""
                Text(
                    text = stringResource(R.string.freepnet_update_hint, sizeText),
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .verticalScrollbar(scrollState)
                )
            },
            confirmButton = {
                TextButton(onClick = remember(viewModel, result, context) {
                    {
                        // The dialog closes before the link opens; if downloadUrl is null the
                        // button only closes it. Including result and context in the remember keys
                        // rebuilds the lambda whenever the result changes, so it never opens a
                        // stale URL.
                        viewModel.dismissUpdateDialog()
                        result.downloadUrl?.let { url ->
                            Utils.openUri(context, url)
                        }
                    }
                }) {
                    Text(stringResource(R.string.update_now))
                }
            },
            dismissButton = {
                TextButton(onClick = remember(viewModel) { { viewModel.dismissUpdateDialog() } }) {
                    // "Later" takes the same path as dismissing from outside the dialog.
                    Text(stringResource(R.string.update_later))
                }
            },
            containerColor = surfaceColor
        )
    }
}
