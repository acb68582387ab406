/*
 * Emits one dropdown item per MainMoreMenuAction, in declaration order, labelled from its
 * resource. A tap passes the action to onAction; closing the menu is left to the caller.
 */
package com.belvetec.ang.ui.main

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The entries of the more menu, one per [MainMoreMenuAction].
 */
@Composable
fun MoreMenuContent(onAction: (MainMoreMenuAction) -> Unit) {
    MainMoreMenuAction.entries.forEach { action ->
        DropdownMenuItem(
            text = { Text(stringResource(action.labelRes)) },
            onClick = { onAction(action) }
        )
    }
}
