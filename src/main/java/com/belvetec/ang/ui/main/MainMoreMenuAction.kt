/*
 * Declares the more menu's actions, each carrying only a label resource. Each constant is also the
 * value a tap hands to the caller's handler, so renaming or removing one changes what callers
 * switch on.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.StringRes
import com.belvetec.ang.R

/**
 * Items of the top bar's more menu, in the order shown.
 */
enum class MainMoreMenuAction(@StringRes val labelRes: Int) {
    UpdateSubscriptions(R.string.menu_update_subscriptions),
    TestAll(R.string.menu_test_all),
    TestAllRealPing(R.string.menu_test_all_real_ping),
    SortByTestResults(R.string.menu_sort_by_test_results),
    LocateSelected(R.string.menu_locate_selected),
    RestartService(R.string.menu_restart_service),
    ExportAll(R.string.menu_export_all),
    DeleteDuplicate(R.string.menu_delete_duplicate),
    DeleteInvalid(R.string.menu_delete_invalid),
    DeleteAll(R.string.menu_delete_all),
}
