/*
 * Offers per-server actions as a column of buttons in a dialog, and copies text to the clipboard.
 * Each choice is a label paired with a closure built during composition; tapping one dismisses the
 * dialog first and then runs the closure. Edit goes out through onAction, and remove through
 * onRemoveServer with the profile's name for the confirmation. The QR choice reaches the view
 * model directly, and copyToClipboard is shared with the view model's export.
 */
package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.util.JsonUtil

/**
 * What to do with one server: QR code (when [hasQrCode]), its share link or its full profile to
 * the clipboard, edit, remove. Every choice closes the dialog.
 */
@Composable
fun ShareMethodDialog(
    guid: String,
    profile: ProfileItem,
    hasQrCode: Boolean,
    onDismiss: () -> Unit,
    onAction: (MainAction) -> Unit,
    onRemoveServer: (guid: String, profileName: String) -> Unit,
) {
    val context = LocalContext.current
    // The activity's view model, which holds the QR code the screen shows.
    val mainViewModel: MainViewModel = viewModel()
    // The order of additions is the order on screen; the QR entry is the only optional one.
    val choices = buildList<Pair<Int, () -> Unit>> {
        if (hasQrCode) add(R.string.share_qr_code to { mainViewModel.showQRCode(guid) })
        // shareConfig can return null, which copyToClipboard reports as a failure instead of
        // copying anything.
        add(R.string.share_clipboard to { copyToClipboard(context, AngConfigManager.shareConfig(guid)) })
        // Full content is the profile serialised as JSON, separate from the share link.
        add(R.string.share_full_content to { copyToClipboard(context, JsonUtil.toJson(profile)) })
        add(R.string.server_edit to { onAction(MainAction.EditServer(guid, profile)) })
        add(R.string.server_remove to { onRemoveServer(guid, profile.remarks) })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(profile.remarks) },
        text = {
            Column {
                // onDismiss runs before the action, so the caller can hide this dialog before, for
                // example, the edit screen or the remove confirmation takes over.
                choices.forEach { (label, run) ->
                    TextButton(onClick = { onDismiss(); run() }) { Text(stringResource(label)) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } }
    )
}

/** Puts [text] on the clipboard and says so; says it failed when there is nothing to copy. */
internal fun copyToClipboard(context: Context, text: String?) {
    // Null and "" both count as nothing to copy, and only the failure toast shows.
    if (text.isNullOrEmpty()) {
        Toast.makeText(context, R.string.toast_failure, Toast.LENGTH_SHORT).show()
        return
    }
    // The text goes onto the clipboard as plain text under the label "config".
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("config", text))
    Toast.makeText(context, R.string.toast_copied, Toast.LENGTH_SHORT).show()
}
