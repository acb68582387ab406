package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem

/**
 * The profile fields the editor shows, with their labels and how text maps to each field.
 * A blank text stores null in the optional fields.
 */
private val editorFields: List<Triple<Int, (ProfileItem) -> String, (ProfileItem, String) -> Unit>> = listOf(
    Triple(R.string.server_field_remarks, { it.remarks }, { p, v -> p.remarks = v }),
    Triple(R.string.server_field_address, { it.server.orEmpty() }, { p, v -> p.server = v.ifBlank { null } }),
    Triple(R.string.server_field_port, { it.serverPort.orEmpty() }, { p, v -> p.serverPort = v.ifBlank { null } }),
    Triple(R.string.server_field_id, { it.id.orEmpty() }, { p, v -> p.id = v.ifBlank { null } }),
    Triple(R.string.server_field_sni, { it.sni.orEmpty() }, { p, v -> p.sni = v.ifBlank { null } }),
    Triple(R.string.server_field_public_key, { it.publicKey.orEmpty() }, { p, v -> p.publicKey = v.ifBlank { null } }),
    Triple(R.string.server_field_local_address, { it.localAddress.orEmpty() }, { p, v -> p.localAddress = v.ifBlank { null } }),
    Triple(R.string.server_field_dns, { it.remoteDNS.orEmpty() }, { p, v -> p.remoteDNS = v.ifBlank { null } }),
    Triple(R.string.server_field_mtu, { it.mtu?.toString().orEmpty() }, { p, v -> p.mtu = v.toIntOrNull() }),
)

/**
 * A plain editor of a server's profile fields. Save writes the texts into [profile] and hands it
 * to [onSave].
 */
@Composable
fun ServerEditorDialog(profile: ProfileItem, onDismiss: () -> Unit, onSave: (ProfileItem) -> Unit) {
    val values = remember(profile) { mutableStateListOf(*editorFields.map { it.second(profile) }.toTypedArray()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.server_edit)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                editorFields.forEachIndexed { i, (label, _, _) ->
                    OutlinedTextField(
                        value = values[i],
                        onValueChange = { values[i] = it },
                        label = { Text(stringResource(label)) },
                        singleLine = true
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                editorFields.forEachIndexed { i, field -> field.third(profile, values[i]) }
                onSave(profile)
            }) { Text(stringResource(R.string.server_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } }
    )
}
