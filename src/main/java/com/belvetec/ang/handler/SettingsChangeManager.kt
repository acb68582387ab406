/*
 * A signal telling the main screen to rebuild its group tabs.
 */
package com.belvetec.ang.handler

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Signals from the account and settings screens to the main screen. */
object SettingsChangeManager {
    /**
     * One buffer slot lets tryEmit succeed without suspending; with no collector the signal is
     * lost.
     */
    private val _setupGroupTab = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when the groups (subscriptions and their servers) have to be rebuilt. */
    val setupGroupTab: SharedFlow<Unit> = _setupGroupTab.asSharedFlow()

    fun makeSetupGroupTab() {
        _setupGroupTab.tryEmit(Unit)
    }
}
