/*
 * Renders the main screen's confirmation dialogs from state the caller owns: three boolean flags
 * and one nullable remove target each gate one dialog, and all of them share a private helper with
 * OK and Cancel buttons. The composable never hides a dialog by itself, so the caller must clear
 * the flag or target in its dismiss and confirm callbacks, or the dialog stays on screen.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

/**
 * Confirmations of the main screen: remove all, duplicate or invalid servers, and remove one
 * server. Each shows while its flag (or target) is set.
 */
@Composable
fun MainDialogs(
    showDelAllConfirmDialog: Boolean,
    onDismissDelAll: () -> Unit,
    onConfirmDelAll: () -> Unit,
    showDelDuplicateConfirmDialog: Boolean,
    onDismissDelDuplicate: () -> Unit,
    onConfirmDelDuplicate: () -> Unit,
    showDelInvalidConfirmDialog: Boolean,
    onDismissDelInvalid: () -> Unit,
    onConfirmDelInvalid: () -> Unit,
    showRemoveConfirmDialog: ServerDeleteTarget?,
    onDismissRemoveConfirm: () -> Unit,
    onConfirmRemove: (guid: String) -> Unit,
) {
    // The flags are independent, so if several are true at once, each of those dialogs is
    // composed.
    if (showDelAllConfirmDialog) {
        ConfirmDialog(stringResource(R.string.del_all_config_confirm), onDismissDelAll, onConfirmDelAll)
    }
    if (showDelDuplicateConfirmDialog) {
        ConfirmDialog(stringResource(R.string.del_duplicate_config_confirm), onDismissDelDuplicate, onConfirmDelDuplicate)
    }
    if (showDelInvalidConfirmDialog) {
        ConfirmDialog(stringResource(R.string.del_invalid_config_confirm), onDismissDelInvalid, onConfirmDelInvalid)
    }
    // The target supplies the name for the message and the guid for the confirm call; for example,
    // a target ("a1", "Tokyo") puts Tokyo in the text and confirms with onConfirmRemove("a1").
    showRemoveConfirmDialog?.let { target ->
        ConfirmDialog(
            stringResource(R.string.del_config_confirm, target.profileName),
            onDismissRemoveConfirm
        ) { onConfirmRemove(target.guid) }
    }
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside or pressing back calls onDismiss, the same as Cancel, so both ways out reach
    // the caller through one callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } }
    )
}
