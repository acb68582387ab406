package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.GroupMapItem

/**
 * State of the main screen.
 *
 * @param locateTarget guid of the server to scroll to, with the time of the request so that
 *   asking again for the same server scrolls again
 */
data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val currentGroup: String = "",
    val selectedServer: String? = null,
    val isRunning: Boolean = false,
    val status: String = "",
    val doubleColumnDisplay: Boolean = false,
    val confirmRemove: Boolean = false,
    val shareQRCodeBitmap: Bitmap? = null,
    val availableUpdate: CheckUpdateResult? = null,
    val locateTarget: Pair<String, Long>? = null,
) {
    /** The group the pager shows, as [GroupTabSetup] and group selection set it. */
    val selectedGroupId: String get() = currentGroup

    /** The selected server, as [GroupTabSetup] and server selection set it. */
    val selectedGuid: String? get() = selectedServer
}
