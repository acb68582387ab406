/*
 * Sorts servers by their test results, then empties the group cache and rebuilds the tabs with a
 * forced refresh so they show the new order. Cancellation is rethrown, and other failures are
 * logged and shown as a failure toast.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Server sort by test results worker
 */
internal class SortByTestResultsWorker(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke() {
        try {
            viewModel.sortByTestResultsInternal()
            viewModel.cacheMutex.withLock { viewModel.groupDataCache.clear() }
            viewModel.setupGroupTab(forceRefresh = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogUtil.e("com.example.vpn", "Sort by test results failed", e)
            viewModel.toastError(R.string.toast_failure)
        }
    }
}
