/*
 * Builds group tabs from the data source's subscriptions, keeping only those whose guid equals one
 * fixed value, and publishes them with the resolved current group into the view model's UI state.
 * Per-group flows and mutexes for ids no longer present are dropped first. The selected group is
 * loaded before the rest, which are preloaded in a background job. The finally block completes
 * initialPageReady on empty or failing setups, so awaiting callers are always released.
 * Cancellation is rethrown and other errors are logged.
 */
package com.belvetec.ang.ui.main

import androidx.lifecycle.viewModelScope
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Sets up group tabs from subscriptions.
 */
internal class GroupTabSetup(
    private val viewModel: MainViewModel,
    private val forceRefresh: Boolean
) {
    suspend operator fun invoke() {
        try {
            if (forceRefresh) {
                // A forced refresh empties the shared group cache under cacheMutex before anything
                // reads it.
                viewModel.cacheMutex.withLock { viewModel.groupDataCache.clear() }
            }

            val groups = viewModel.dataSource.subscriptions
                .filter { it.guid == "freepnet" }
                .map {
                    GroupMapItem(
                        id = it.guid,
                        remarks = it.subscription.remarks,
                        usageInfo = it.subscription.usageInfo?.let { usage -> usage.copy(details = null) }
                    )
                }
            val resolvedGroup = viewModel.resolveSelectedGroup(groups)

            // A HashSet gives constant-time membership checks for the three prune passes below.
            val validGroupIds = groups.mapTo(HashSet()) { it.id }
            viewModel.groupUiFlows.keys.removeAll { it !in validGroupIds }
            viewModel.groupServerFlows.keys.removeAll { it !in validGroupIds }
            viewModel.groupLoadMutexes.keys.removeAll { it !in validGroupIds }

            viewModel._uiState.update { state ->
                state.copy(
                    groups = groups,
                    currentGroup = resolvedGroup,
                    selectedServer = viewModel.dataSource.selectServer
                )
            }

            groups.forEach { group ->
                viewModel.mutableServerGroupState(group.id)
            }

            // With no groups the cache is emptied and setup ends early, and initialPageReady is
            // still completed in finally.
            if (groups.isEmpty()) {
                viewModel.cacheMutex.withLock { viewModel.groupDataCache.clear() }
                return
            }

            // The selected group is loaded first so the visible tab fills before any preloading
            // starts.
            val serversCache = viewModel.loadGroup(resolvedGroup, forceRefresh)
            viewModel.updateGroupUi(resolvedGroup, serversCache)
            if (!viewModel.initialPageReady.isCompleted) {
                viewModel.initialPageReady.complete(Unit)
            }

            // If resolvedGroup is not found, indexOfFirst returns -1, which becomes 0, so
            // preloading centres on the first tab.
            val selectedGroupIndex = groups.indexOfFirst { it.id == resolvedGroup }
                .coerceAtLeast(0)
            val preloadOrder = viewModel.radialPreloadOrder(groups, selectedGroupIndex)
            viewModel.preloadJob = viewModel.viewModelScope.launch(viewModel.preloadDispatcher) {
                for (groupId in preloadOrder) {
                    if (!isActive) break
                    try {
                        viewModel.loadGroup(groupId, forceRefresh)
                    } catch (e: Exception) {
                        // java.util.concurrent.CancellationException also matches coroutine
                        // cancellation, so this stops the loop, while any other failure only skips
                        // that group.
                        if (e is CancellationException) throw e
                        LogUtil.w("com.example.vpn", "Failed to preload group $groupId", e)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.example.vpn", "Failed to set up group tabs", e)
        } finally {
            if (!viewModel.initialPageReady.isCompleted) {
                viewModel.initialPageReady.complete(Unit)
            }
        }
    }
}
