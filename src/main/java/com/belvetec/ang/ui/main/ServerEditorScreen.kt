/*
 * Edits a server profile through a fixed table of fields: each entry pairs a label with a reader
 * that turns a profile field into text and a writer that parses the text back. The screen seeds
 * one text slot per entry from the profile, and each text field changes only its own slot. On Save
 * it copies the profile and runs every writer, in table order, over the copy. The table index ties
 * label, slot and writer together, so entries must be added or reordered as whole triples.
 */
package com.belvetec.ang.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.AppTopBar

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
 * A plain editor of a server's profile fields, shown in place of the main screen. Save hands a
 * copy of [profile] with the texts written into it to [onSave]; back leaves without saving.
 */
@Composable
fun ServerEditorScreen(profile: ProfileItem, onDismiss: () -> Unit, onSave: (ProfileItem) -> Unit) {
    // Keyed on profile, so a different profile reseeds every slot while the same profile keeps its
    // edits across recompositions; slot i always holds the text for editorFields[i].
    val values = remember(profile) { mutableStateListOf(*editorFields.map { it.second(profile) }.toTypedArray()) }
    // The system back gesture and the top bar's arrow both leave through onDismiss, and the typed
    // texts are dropped.
    BackHandler(onBack = onDismiss)
    Scaffold(topBar = { AppTopBar(title = stringResource(R.string.server_edit), onBackClick = onDismiss) }) { padding ->
        Column(
            Modifier
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Each keystroke replaces the whole text in slot i; the stored profile is not touched
            // until Save.
            editorFields.forEachIndexed { i, (label, _, _) ->
                OutlinedTextField(
                    value = values[i],
                    onValueChange = { values[i] = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(label)) },
                    singleLine = true
                )
            }
            // Writers run on the result of copy(), never on profile. For example, a blank port
            // stores null and an MTU of "abc" stores null because toIntOrNull fails, while a blank
            // name stays blank, because remarks has no ifBlank.
            Button(
                onClick = {
                    val edited = profile.copy()
                    editorFields.forEachIndexed { i, field -> field.third(edited, values[i]) }
                    onSave(edited)
                },
                modifier = Modifier.padding(vertical = 16.dp)
            ) { Text(stringResource(R.string.server_save)) }
        }
    }
}
