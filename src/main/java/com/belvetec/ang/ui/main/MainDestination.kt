/*
 * Lists the drawer's entries, each binding a label string resource to an icon drawable.
 * Declaration order is the enum's entry order, so adding, removing or moving a constant changes
 * the order in which the entries come out.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

/**
 * Drawer entries, each with its label and icon; [MainActivity] routes them.
 */
enum class MainDestination(@StringRes val labelRes: Int, @DrawableRes val iconRes: Int) {
    /**
     * The label resource comes first and the icon second, matching the constructor; the
     * annotations let lint flag a swapped pair, because both are plain Ints.
     */
    Account(R.string.drawer_account, R.drawable.ic_drawer_account),
    PerAppProxy(R.string.drawer_per_app_proxy, R.drawable.ic_drawer_per_app_proxy),
    Settings(R.string.drawer_settings, R.drawable.ic_drawer_settings),
    CheckUpdate(R.string.drawer_check_update, R.drawable.ic_drawer_check_update),
    Logcat(R.string.drawer_logcat, R.drawable.ic_drawer_logcat),
    SendLogs(R.string.drawer_send_logs, R.drawable.ic_drawer_send_logs),
    About(R.string.drawer_about, R.drawable.ic_drawer_about),
}
