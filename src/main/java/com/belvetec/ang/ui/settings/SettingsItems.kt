/*
 * Provides the building blocks of the settings screen: a collapsible card that groups rows, thin
 * wrappers over the shared settings items, a whole-number slider and a chevron entry. Every item
 * is stateless: it shows the value it is given and reports changes through its callback, so the
 * caller must store the new value and pass it back, or the control snaps back. Expansion works the
 * same way, with the card asking for the flipped state through onExpandChange.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import kotlin.math.roundToInt

/** A card with an icon and a title that opens and closes [content]. */
@Composable
fun SettingsGroup(
    title: String,
    expanded: Boolean,
    onExpandChange: (Boolean) -> Unit,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the header row is clickable, so taps inside the expanded content reach their own
    // controls.
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onExpandChange(!expanded) }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null)
            Text(title, modifier = Modifier.weight(1f).padding(start = 16.dp), style = MaterialTheme.typography.titleMedium)
            // Both icons have a null description because they are decorative; the title text
            // carries the meaning for screen readers.
            Icon(if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null)
        }
        // Collapsed content is not composed at all, so any state remembered inside it is lost each
        // time the card closes.
        if (expanded) {
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), content = content)
        }
    }
}

/**
 * Passes arguments to SettingsSwitchItem by position, where enabled comes before the callback, so
 * the argument order here must follow that signature.
 */
@Composable
fun SwitchSettingItem(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) = SettingsSwitchItem(title, subtitle, checked, enabled, onCheckedChange, modifier)

/**
 * entries and values are passed on side by side; how selectedValue picks the label shown is up to
 * SettingsListItem.
 */
@Composable
fun SpinnerSettingItem(
    title: String,
    entries: List<String>,
    values: List<String>,
    selectedValue: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean = true,
) = SettingsListItem(title, entries, values, selectedValue, onValueChange, enabled)

/**
 * placeholder and textStyle are passed by name, so any SettingsEditItem parameters between enabled
 * and them keep their defaults.
 */
@Composable
fun TextSettingItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String? = null,
    enabled: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current,
) = SettingsEditItem(title, value, onValueChange, enabled, placeholder = placeholder, textStyle = textStyle)

/**
 * Sets only the password flag and leaves everything else at SettingsEditItem's defaults.
 */
@Composable
fun PasswordSettingItem(title: String, value: String, onValueChange: (String) -> Unit) =
    SettingsEditItem(title, value, onValueChange, isPasswordInput = true)

/** A slider over whole numbers; the slider is described by [title] for accessibility. */
@Composable
fun SliderSettingItem(
    title: String,
    value: Int,
    onValueChange: (Int) -> Unit,
    valueRange: IntRange,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            Text(value.toString(), style = MaterialTheme.typography.bodyLarge)
        }
        // The subtitle row is omitted entirely when subtitle is null, rather than drawn empty.
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The slider works in floats over the range, so 1..10 becomes 1f..10f with no steps.
        // roundToInt maps each position to the nearest whole number, for example 3.5 to 4 and 3.49
        // to 3, so a drag can report the same Int many times.
        Slider(
            value = value.toFloat(),
            onValueChange = { onValueChange(it.roundToInt()) },
            modifier = Modifier.semantics { contentDescription = title },
            enabled = enabled,
            valueRange = valueRange.first.toFloat()..valueRange.last.toFloat(),
        )
    }
}

/** A clickable entry, with a chevron when it leads to another screen. */
@Composable
fun SettingsItem(title: String, showChevron: Boolean, onClick: () -> Unit) {
    // trailingContent gets either a lambda or null, so an entry without a chevron has no trailing
    // slot.
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = if (showChevron) {
            { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
        } else null,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    )
}
