/*
 * Builds the main screen's navigation drawer: an empty fixed-height header above a scrollable list
 * of destinations. The list is fixed once from two module-level lists, and tapping an entry only
 * passes its destination to onNavigate; this composable neither navigates nor closes the drawer
 * itself.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.BuildConfig
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * These lead drawerItems, and their count sets where the divider goes: with three entries it is
 * drawn just before index 3, CheckUpdate.
 */
private val primaryDrawerItems = listOf(
    MainDestination.Account,
    MainDestination.PerAppProxy,
    MainDestination.Settings
)

/**
 * List order is display order; the list is built once when the file is initialized, not on each
 * recomposition.
 */
private val drawerItems = primaryDrawerItems + buildList {
    add(MainDestination.CheckUpdate)
    add(MainDestination.Logcat)
    if (BuildConfig.DEBUG) {
        // Added only in debug builds, so the drawer shows seven entries there and six in release
        // builds.
        add(MainDestination.SendLogs)
    }
    add(MainDestination.About)
}

@Composable
fun MainDrawerContent(
    drawerState: DrawerState,
    onNavigate: (MainDestination) -> Unit
) {
    val scrollState = rememberScrollState()

    // The sheet takes 75% of the available width rather than the full width.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.fillMaxWidth(0.75f),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
    ) {
        // verticalScroll and verticalScrollbar share one scrollState, so the scrollbar follows the
        // column's actual scroll position.
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .verticalScrollbar(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Drawer header area
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
            ) {
            }
            drawerItems.forEachIndexed { index, destination ->
                // Separate the primary items from the secondary ones
                if (index == primaryDrawerItems.size) {
                    AppDivider()
                }
                // selected is always false, so no entry is highlighted; the icon has no content
                // description because the label beside it names the entry.
                NavigationDrawerItem(
                    label = { Text(stringResource(destination.labelRes)) },
                    selected = false,
                    onClick = { onNavigate(destination) },
                    modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    icon = { Icon(painterResource(destination.iconRes), contentDescription = null) }
                )
            }
        }
    }
}
