/*
 * Builds the main server-list screen: a navigation drawer around a scaffold whose top bar holds
 * search, menus and an optional update banner, whose bottom bar shows status, and whose body pages
 * through server groups in a horizontal pager. The view model's uiState and isLoading flows are
 * collected into Compose state, and user intents leave the screen as MainAction values through
 * onAction or as MainDestination values through onNavigate. Two effects keep the pager and the
 * selected group in step: one scrolls to the view model's selected group, and the other reports
 * each settled page back as SelectGroup. Local flags drive the confirmation and share dialogs, so
 * bulk deletes reach onAction only after a confirm. A small banner and a helper open the update
 * download link with an ACTION_VIEW intent.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.ui.compose.LocalDarkTheme
import com.belvetec.ang.ui.compose.QRCodeDialog
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state. Loading comes from its own flow rather than from uiState.
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    val groups = state.groups
    val isLoading by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val isRunning = state.isRunning
    // Runs on every recomposition, turning the raw status from uiState into the text shown in the
    // bottom bar.
    val status = mainViewModel.formatStatus(state.status)
    val selectedServerGuid = state.selectedGuid
    val useDoubleColumnDisplay = state.doubleColumnDisplay
    val confirmRemove = state.confirmRemove
    val qrCodeBitmap = state.shareQRCodeBitmap

    val isDarkTheme = LocalDarkTheme.current
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    var showSearchView by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Each bulk-delete confirmation is a plain flag. The more menu sets it, and both dismiss and
    // confirm in MainDialogs clear it.
    var showDelAllConfirmDialog by remember { mutableStateOf(false) }
    var showDelDuplicateConfirmDialog by remember { mutableStateOf(false) }
    var showDelInvalidConfirmDialog by remember { mutableStateOf(false) }
    // Uses rememberSaveable with the custom saver, so a pending single-server delete confirmation
    // survives configuration changes. The other dialog flags use plain remember and reset.
    var showRemoveConfirmDialog by rememberSaveable(stateSaver = ServerDeleteTarget.saver) { mutableStateOf<ServerDeleteTarget?>(null) }
    // Holds guid, profile and a flag that is true only when set from onShareFullContent. The flag
    // is forwarded to ShareMethodDialog as hasQrCode, and null means no dialog.
    var shareTargetDialog by remember { mutableStateOf<Triple<String, ProfileItem, Boolean>?>(null) }

    // Shared by the pager pages and the share dialog. The confirmRemove setting from uiState
    // decides whether to ask first or to dispatch RemoveServer at once.
    val handleRemoveServer = { guid: String, profileName: String ->
        if (confirmRemove) showRemoveConfirmDialog = ServerDeleteTarget(guid, profileName)
        else onAction(MainAction.RemoveServer(guid))
    }

    // The page count is never below 1, so the pager state stays valid while the group list is
    // empty; the pager itself is only composed when groups exist.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { maxOf(groups.size, 1) })
    // Scroll states are keyed by group id so that each group's list or grid keeps its position
    // when the user pages away and back.
    val lazyListStates = remember { mutableStateMapOf<String, LazyListState>() }
    val lazyGridStates = remember { mutableStateMapOf<String, LazyGridState>() }

    // When the group list changes, this drops the scroll states of groups that no longer exist, so
    // the maps do not keep entries for removed ids.
    LaunchedEffect(groups) {
        val groupIds = groups.map { it.id }.toSet()
        lazyListStates.keys.retainAll(groupIds)
        lazyGridStates.keys.retainAll(groupIds)
    }

    // Moves the pager to the group the view model has selected. For ids [a, b, c] and
    // selectedGroupId "b" the expected page is 1. An unknown id gives indexOfFirst -1, which is
    // coerced to page 0.
    LaunchedEffect(groups, state.selectedGroupId) {
        if (groups.isEmpty()) return@LaunchedEffect
        val expectedPage = groups.indexOfFirst { it.id == state.selectedGroupId }.coerceAtLeast(0)
        // The jump is skipped while the user is dragging, so it does not fight the gesture. It is
        // also skipped when the pager already rests on the right page, which stops the SelectGroup
        // echo below from causing another scroll.
        if (!pagerState.isScrollInProgress && pagerState.settledPage != expectedPage) {
            pagerState.scrollToPage(expectedPage)
        }
    }

    // The collector below is started once per pager state, so it reads the newest group list
    // through this updated reference instead of the list captured at launch.
    val latestGroups by rememberUpdatedState(groups)
    LaunchedEffect(pagerState) {
        // Emits each distinct settled page, including the first value observed. A page outside the
        // current list is ignored.
        snapshotFlow { pagerState.settledPage }
            .distinctUntilChanged()
            .collect { page ->
                val group = latestGroups.getOrNull(page) ?: return@collect
                onAction(MainAction.SelectGroup(group.id))
            }
    }

    // Every confirm callback clears its own flag before it dispatches the action, so the dialog
    // closes even if the action triggers recomposition.
    MainDialogs(
        showDelAllConfirmDialog = showDelAllConfirmDialog,
        onDismissDelAll = { showDelAllConfirmDialog = false },
        onConfirmDelAll = {
            showDelAllConfirmDialog = false
            onAction(MainAction.RemoveAllServers)
        },
        showDelDuplicateConfirmDialog = showDelDuplicateConfirmDialog,
        onDismissDelDuplicate = { showDelDuplicateConfirmDialog = false },
        onConfirmDelDuplicate = {
            showDelDuplicateConfirmDialog = false
            onAction(MainAction.RemoveDuplicateServers)
        },
        showDelInvalidConfirmDialog = showDelInvalidConfirmDialog,
        onDismissDelInvalid = { showDelInvalidConfirmDialog = false },
        onConfirmDelInvalid = {
            showDelInvalidConfirmDialog = false
            onAction(MainAction.RemoveInvalidServers)
        },
        showRemoveConfirmDialog = showRemoveConfirmDialog,
        onDismissRemoveConfirm = { showRemoveConfirmDialog = null },
        onConfirmRemove = { guid ->
            showRemoveConfirmDialog = null
            onAction(MainAction.RemoveServer(guid))
        }
    )

    // Destructures the pending share target. Dismissing sets it back to null, which removes the
    // dialog on the next composition.
    shareTargetDialog?.let { (guid, profile, supportsQrCode) ->
        ShareMethodDialog(
            guid = guid,
            profile = profile,
            hasQrCode = supportsQrCode,
            onDismiss = { shareTargetDialog = null },
            onAction = onAction,
            onRemoveServer = handleRemoveServer
        )
    }

    // The dialog lives as long as uiState carries a bitmap. Dismissal goes through the view model,
    // so the bitmap must be cleared there for the dialog to close.
    qrCodeBitmap?.let { bitmap ->
        QRCodeDialog(
            bitmap = bitmap,
            onDismiss = { onAction(MainAction.DismissQRCodeDialog) }
        )
    }

    // Picking a drawer item starts closing the drawer in a coroutine and navigates right away,
    // without waiting for the close animation.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            MainDrawerContent(
                drawerState = drawerState,
                onNavigate = { destination ->
                    scope.launch { drawerState.close() }
                    onNavigate(destination)
                }
            )
        }
    ) {
        Scaffold(
            topBar = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The query is kept locally for the text field and also pushed to the view
                    // model on each change. Closing search resets both to "" before hiding the
                    // field, which clears the filter.
                    MainTopBar(
                        isLoading = isLoading,
                        showSearch = showSearchView,
                        searchQuery = searchQuery,
                        onSearchQueryChange = { query ->
                            searchQuery = query
                            onAction(MainAction.Search(query))
                        },
                        onSearchClose = {
                            searchQuery = ""
                            onAction(MainAction.Search(""))
                            showSearchView = false
                        },
                        onSearchToggle = { visible ->
                            showSearchView = visible
                        },
                        onMenuClick = { scope.launch { drawerState.open() } },
                        onAction = onAction,
                        onMoreMenuAction = { action ->
                            when (action) {
                                MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
                                MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
                                MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
                                MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
                                // The destructive entries only raise a confirmation flag. The
                                // matching MainAction is dispatched from the MainDialogs confirm
                                // callbacks.
                                MainMoreMenuAction.DeleteDuplicate -> {
                                    showDelDuplicateConfirmDialog = true
                                }

                                MainMoreMenuAction.DeleteAll -> {
                                    showDelAllConfirmDialog = true
                                }

                                MainMoreMenuAction.DeleteInvalid -> {
                                    showDelInvalidConfirmDialog = true
                                }

                                MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
                                MainMoreMenuAction.RestartService -> onAction(MainAction.RestartService)
                                MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
                            }
                        }
                    )
                    // Banner de atualização do app.
                    state.availableUpdate?.let { UpdateAvailableBanner(it) }
                }
            },
            bottomBar = {
                MainBottomBar(
                    displayText = status,
                    isRunning = isRunning,
                    isDarkTheme = isDarkTheme,
                    onAction = onAction
                )
            },
            floatingActionButton = {},
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets
        ) { padding ->
            if (groups.isNotEmpty()) {
                // When there are no groups, the scaffold body stays empty.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Tabs are shown only when there is more than one group.
                    if (groups.size > 1) {
                        // The pager's page can be stale after the list shrinks, for example page 2
                        // when only two groups remain, so it is clamped into the valid range and
                        // gives page 1 there.
                        val currentPage = pagerState.currentPage.coerceIn(0, groups.lastIndex)
                        // A tab tap scrolls without animation. The settledPage collector then
                        // reports the new page as SelectGroup.
                        GroupTabBar(
                            groups = groups,
                            currentPage = currentPage,
                            mainViewModel = mainViewModel,
                            onTabSelected = { index ->
                                scope.launch { pagerState.scrollToPage(index) }
                            }
                        )
                    }

                    // One page on each side stays composed for smooth swipes. Pages are keyed by
                    // group id, with a synthetic per-index key for indices that have no group.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        beyondViewportPageCount = 1,
                        userScrollEnabled = true,
                        key = { page -> groups.getOrNull(page)?.id ?: "group-page-$page" }
                    ) { page ->
                        val group = groups.getOrNull(page) ?: return@HorizontalPager
                        val groupId = group.id
                        val usageInfo = group.usageInfo
                        val remarks = group.remarks
                        // The same locate target is passed to every page.
                        val locateTarget = state.locateTarget

                        // Plain share and full-content share both open the share dialog and differ
                        // only in the flag. The 80 dp bottom padding lets the last items scroll
                        // clear of the bottom edge.
                        GroupPagerPage(
                            groupId = groupId,
                            mainViewModel = mainViewModel,
                            selectedServerGuid = selectedServerGuid,
                            locateTarget = locateTarget,
                            useDoubleColumnDisplay = useDoubleColumnDisplay,
                            searchQuery = searchQuery,
                            lazyListStates = lazyListStates,
                            lazyGridStates = lazyGridStates,
                            usageInfo = usageInfo,
                            remarks = remarks,
                            onSelectServer = { guid -> onAction(MainAction.SelectServer(guid)) },
                            onEdit = { guid, profile -> onAction(MainAction.EditServer(guid, profile)) },
                            onShare = { guid, profile -> shareTargetDialog = Triple(guid, profile, false) },
                            onShareFullContent = { guid, profile ->
                                shareTargetDialog = Triple(guid, profile, true)
                            },
                            onRemove = handleRemoveServer,
                            onOpenSubscriptionLink = { url -> onAction(MainAction.OpenSubscriptionLink(url)) },
                            contentPadding = PaddingValues(
                                start = 0.dp,
                                top = 0.dp,
                                end = 0.dp,
                                bottom = 80.dp
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Banner mostrado na MainScreen quando há uma versão mais nova disponível.
 * Tocar abre o link de download no navegador.
 */
@Composable
private fun UpdateAvailableBanner(update: CheckUpdateResult) {
    val context = LocalContext.current
    // With no download URL the banner is not drawn at all, even though an update result is
    // present.
    val url = update.downloadUrl ?: return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { openUpdateUrl(context, url) },
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.freepnet_update_available, update.latestVersion ?: ""),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyMedium
            )
            // The button and the whole surface open the same link.
            Button(onClick = { openUpdateUrl(context, url) }) {
                Text(stringResource(R.string.freepnet_update_now))
            }
        }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK allows the start from a non-activity context. Any exception, such as no
 * app to handle the link, is logged and the tap has no other effect.
 */
private fun openUpdateUrl(context: android.content.Context, url: String) {
    try {
        val intent = android.content.Intent(
            android.content.Intent.ACTION_VIEW,
            android.net.Uri.parse(url)
        ).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) }
        context.startActivity(intent)
    } catch (e: Exception) {
        com.belvetec.ang.util.LogUtil.e("com.freepnet.vpn", "Failed to open update url", e)
    }
}
