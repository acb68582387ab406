package com.belvetec.ang.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

/**
 * A clickable row of a settings-style list: an optional leading [icon], the [title] and an
 * optional [subTitle] below it.
 */
@Composable
fun SettingsMenuItem(
    title: String,
    onClick: () -> Unit,
    icon: Painter? = null,
    subTitle: String? = null,
) {
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = subTitle?.let { { Text(it) } },
        leadingContent = icon?.let { { Icon(it, contentDescription = null) } },
    )
}
