package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem

/**
 * What the user asks of the main screen; [MainActivity] hands each one to [MainViewModel] or to
 * the VPN service.
 */
sealed interface MainAction {
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object TestCurrentServer : MainAction
    data object TestAllServers : MainAction
    data object TestRealAllServers : MainAction
    data object SortByTestResults : MainAction
    data object RemoveAllServers : MainAction
    data object RemoveDuplicateServers : MainAction
    data object RemoveInvalidServers : MainAction
    data object DismissQRCodeDialog : MainAction
    data object ExportAll : MainAction
    data object LocateSelectedServer : MainAction
    data object UpdateSubscriptions : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data class Search(val query: String) : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class EditServer(val guid: String, val profile: ProfileItem) : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
}
