package com.belvetec.ang.ui.main

import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.GroupMapItem

/**
 * Tabs of the server groups; each tab shows the group's name and its number of servers.
 */
@Composable
fun GroupTabBar(
    groups: List<GroupMapItem>,
    currentPage: Int,
    mainViewModel: MainViewModel,
    onTabSelected: (Int) -> Unit,
) {
    PrimaryScrollableTabRow(selectedTabIndex = currentPage) {
        groups.forEachIndexed { index, group ->
            val rows by remember(group.id) { mainViewModel.mutableServerGroupState(group.id) }
                .collectAsStateWithLifecycle()
            Tab(
                selected = index == currentPage,
                onClick = { onTabSelected(index) },
                text = { Text("${group.remarks} (${rows.size})") }
            )
        }
    }
}
