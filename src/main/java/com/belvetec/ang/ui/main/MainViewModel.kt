/*
 * Holds the main screen's state and carries out its commands: uiState publishes the screen-wide
 * fields, while per-group StateFlows publish each group's servers and rows. Group data flows from
 * the store through loadGroup into groupDataCache and then into both per-group flows. Delay tests
 * go the other way: they write results to the store first, then patch the cache and the flows in
 * place. Removals, edits and subscription updates write to the store and then rebuild the tabs
 * with a forced refresh, so cached groups are read again. Per-group mutexes serialise the loads of
 * one group, and cacheMutex wraps each read and write of the cache map in this class.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServersCache
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.FreepnetLogUploader
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ServiceManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.ui.base.BaseViewModel
import com.belvetec.ang.ui.compose.createQRCode
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * View model of the main screen: the server groups and their rows, selection, server management,
 * delay tests and the update banner. [GroupTabSetup] builds the group tabs and
 * [SortByTestResultsWorker] sorts them; both work on the internal members below.
 */
class MainViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Internal rather than private, so helpers in this module that are handed the view model can
     * update it; screens observe only the read-only view below.
     */
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /** True while subscriptions are being updated. */
    @get:JvmName("loadingState")
    val isLoading: StateFlow<Boolean> get() = _isLoading

    /** Subscriptions and the selected server, read from the store on each access. */
    internal class DataSource {
        /**
         * These are getters, not stored values: each access decodes again, so the same property
         * read twice in one method can differ if the store changed in between.
         */
        val subscriptions: List<SubscriptionCache> get() = MmkvManager.decodeSubscriptions()
        val selectServer: String? get() = MmkvManager.getSelectServer()
    }

    /**
     * A single instance shared by every method here, so all reads of subscriptions and of the
     * selection go through the same getters.
     */
    internal val dataSource = DataSource()

    /** Guards [groupDataCache]. */
    internal val cacheMutex = Mutex()

    /** Servers of each group as last loaded, by group id. */
    internal val groupDataCache = mutableMapOf<String, List<ServersCache>>()

    /** Rows each group page shows, by group id. */
    internal val groupUiFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServerRowUiModel>>>()

    /** Servers (guid and last delay) each group shows, by group id. */
    internal val groupServerFlows = ConcurrentHashMap<String, MutableStateFlow<List<ServersCache>>>()

    /** Serialises the loads of each group, by group id. */
    internal val groupLoadMutexes = ConcurrentHashMap<String, Mutex>()

    /** Completed once the selected group shows its rows, or the first tab setup has ended. */
    internal val initialPageReady = CompletableDeferred<Unit>()
    /**
     * A field rather than a local, so a preload started by one call can still be reached by a
     * later call to cancel or await it.
     */
    internal var preloadJob: Job? = null
    internal val preloadDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * A getter, so every use fetches the application from the base class instead of holding a
     * second reference to it.
     */
    private val app: Application get() = getApplication()

    /**
     * Order matters: settings are read before any coroutine starts, so the first state already
     * carries the display flags.
     */
    init {
        readSettings()
        viewModelScope.launch { setupGroupTab() }
        // Each emission rebuilds the tabs with forceRefresh, which bypasses groupDataCache, so
        // servers are read again from the store.
        viewModelScope.launch { SettingsChangeManager.setupGroupTab.collect { setupGroupTab(forceRefresh = true) } }
        viewModelScope.launch {
            // combine waits for a first value from each flow and then emits the latest pair on
            // every change to either, so running and status always land in one update.
            combine(ServiceManager.isRunning, ServiceManager.status, ::Pair).collect { (running, status) ->
                _uiState.update { it.copy(isRunning = running, status = status) }
            }
        }
        viewModelScope.launch {
            // runCatching absorbs any failure of the check, so an error leaves availableUpdate
            // null and no banner shows; only hasUpdate true sets the field.
            val update = runCatching { UpdateCheckerManager.checkForUpdate() }.getOrNull()
            if (update?.hasUpdate == true) _uiState.update { it.copy(availableUpdate = update) }
        }
    }

    /** Reads the display settings the screen follows (they change in the settings screen). */
    fun readSettings() = _uiState.update {
        // Unset keys read as false. Nothing here observes these keys, so call this again after the
        // settings change.
        it.copy(
            doubleColumnDisplay = MmkvManager.decodeSettingsBool(AppConfig.PREF_DOUBLE_COLUMN_DISPLAY, false),
            confirmRemove = MmkvManager.decodeSettingsBool(PREF_CONFIRM_REMOVE, false),
        )
    }

    /** The status line: the service's own text, else whether the service runs. */
    fun formatStatus(status: String): String = status.ifEmpty {
        // Falls back only on an empty status. For example, "" while running gives the connected
        // string, while any non-empty text is returned as it is, even when it disagrees with
        // isRunning.
        app.getString(if (_uiState.value.isRunning) R.string.connection_connected else R.string.connection_not_connected)
    }

    /**
     * Every call builds a fresh GroupTabSetup and invokes it at once, so no setup state carries
     * over from one call to the next.
     */
    suspend fun setupGroupTab(forceRefresh: Boolean = false) = GroupTabSetup(this, forceRefresh)()

    /** Keeps the current group while it exists, else the selected server's group, else the first. */
    internal fun resolveSelectedGroup(groups: List<GroupMapItem>): String {
        val ids = groups.map { it.id }
        val current = _uiState.value.currentGroup
        // Keeping the current group means rebuilding the group list does not jump to another tab.
        if (current in ids) return current
        val selected = dataSource.selectServer
        // Each group's list is decoded from the store in turn until one holds the selection.
        // Example: groups A and B, with the current group gone and the selected server only in B,
        // give B; no match gives A; no groups at all gives "".
        return ids.firstOrNull { selected in MmkvManager.decodeServerList(it) } ?: ids.firstOrNull().orEmpty()
    }

    /** The rows of [groupId], empty until the group is loaded. */
    internal fun mutableServerGroupState(groupId: String): MutableStateFlow<List<ServerRowUiModel>> =
        groupUiFlows.getOrPut(groupId) { MutableStateFlow(emptyList()) }

    /** Servers of [groupId] with their last delays, from the cache unless [forceRefresh]. */
    internal suspend fun loadGroup(groupId: String, forceRefresh: Boolean): List<ServersCache> =
        groupLoadMutexes.getOrPut(groupId) { Mutex() }.withLock {
            // Unless forced, a cached list is returned at once and the flows are left untouched.
            // cacheMutex is taken only inside the group lock, so locks are always taken per-group
            // first and cache second.
            if (!forceRefresh) cacheMutex.withLock { groupDataCache[groupId] }?.let { return@withLock it }
            // Store reads run on IO. Guids with no stored config are dropped by mapNotNull, so the
            // result can be shorter than the group's guid list.
            val servers = withContext(Dispatchers.IO) {
                MmkvManager.decodeServerList(groupId).mapNotNull { guid ->
                    MmkvManager.decodeServerConfig(guid)?.let { ServersCache(guid, it, MmkvManager.decodeServerTestDelayMillis(guid)) }
                }
            }
            // The cache is written before publishing, so a non-forced load waiting on this group's
            // mutex finds this result instead of reading the store again.
            cacheMutex.withLock { groupDataCache[groupId] = servers }
            updateGroupUi(groupId, servers)
            servers
        }

    /** Publishes [servers] of [groupId] and their rows. */
    internal fun updateGroupUi(groupId: String, servers: List<ServersCache>) {
        // Both flows are created on first use, so publishing to a group nobody observes yet still
        // leaves its value for later collectors.
        groupServerFlows.getOrPut(groupId) { MutableStateFlow(emptyList()) }.value = servers
        // One row per server, in the same order, copying guid, profile and delay.
        mutableServerGroupState(groupId).value = servers.map { ServerRowUiModel(it.guid, it.profile, it.testDelayMillis) }
    }

    /** Ids of the other groups, nearest to [selectedIndex] first. */
    internal fun radialPreloadOrder(groups: List<GroupMapItem>, selectedIndex: Int): List<String> =
        groups.indices.filter { it != selectedIndex }.sortedBy { abs(it - selectedIndex) }.map { groups[it].id }

    /** Orders each subscription's servers by last delay, fastest first; failed and untested last. */
    internal fun sortByTestResultsInternal() = dataSource.subscriptions.forEach { sub ->
        MmkvManager.encodeServerList(
            sub.guid,
            MmkvManager.decodeServerList(sub.guid)
                .sortedBy { MmkvManager.decodeServerTestDelayMillis(it).takeIf { d -> d > 0 } ?: Long.MAX_VALUE }
        )
    }

    /**
     * Runs the worker on IO, handing it this view model. The internal sortByTestResultsInternal
     * treats non-positive delays as Long.MAX_VALUE, and sortedBy is stable, so delays 120, -1, 0,
     * 80 become 80, 120, -1, 0.
     */
    fun sortByTestResults() {
        viewModelScope.launch(Dispatchers.IO) { SortByTestResultsWorker(this@MainViewModel)() }
    }

    /** Stores test [results] (guid to delay) and shows them in the loaded groups. */
    private suspend fun applyDelays(results: Map<String, Long>) {
        // Delays are stored first, so they persist even for groups not yet loaded; then the cache
        // and the live flows are patched in place rather than reloaded.
        results.forEach { (guid, delay) -> MmkvManager.encodeServerTestDelayMillis(guid, delay) }
        // Every cached group is patched, not only the current one, because results are keyed by
        // guid alone.
        cacheMutex.withLock { groupDataCache.replaceAll { _, servers -> applyTestDelayResults(servers, results) } }
        // If no delay changed, the patched list equals the old one, so the StateFlow emits
        // nothing.
        groupServerFlows.values.forEach { flow -> flow.update { applyTestDelayResults(it, results) } }
        groupUiFlows.values.forEach { flow -> flow.update { applyTestDelayResultsToRows(it, results) } }
    }

    /** Tests every server of the current group (real: through the core) and shows the delays. */
    fun testAllServers(real: Boolean) {
        // currentGuids is read at call time, so only the servers of the group shown at the tap are
        // tested. Switching groups during the test still updates the rows, since applyDelays
        // patches by guid everywhere.
        viewModelScope.launch { applyDelays(ServiceManager.testServers(app, currentGuids(), real)) }
    }

    /** Tests the selected server and shows its delay. */
    fun testCurrentServer() {
        // With no selection there is nothing to test, so the method returns before launching
        // anything.
        val guid = dataSource.selectServer ?: return
        // The result is keyed to the guid read before the test, even if the selection changes
        // while the test runs.
        viewModelScope.launch { applyDelays(mapOf(guid to ServiceManager.testCurrentServer(app))) }
    }

    fun selectServer(guid: String) {
        // Written to the store, which later reads of dataSource.selectServer use, and then
        // mirrored into uiState for the screen.
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedServer = guid) }
    }

    fun selectGroup(groupId: String) {
        // The tab switches at once; rows come from the cache or load in the background, and a
        // cached group publishes nothing new.
        _uiState.update { it.copy(currentGroup = groupId) }
        viewModelScope.launch { loadGroup(groupId, forceRefresh = false) }
    }

    /** Scrolls the pager and the list to the selected server. */
    fun locateSelectedServer() {
        val guid = dataSource.selectServer ?: return
        // Finds the first group that lists the guid, decoding each group's list from the store in
        // turn.
        val group = _uiState.value.groups.firstOrNull { guid in MmkvManager.decodeServerList(it.id) }?.id
        // If no group lists the guid, the current group is kept and only the scroll target
        // changes. nanoTime makes each request a new pair, so locating the same server twice still
        // changes locateTarget.
        _uiState.update { it.copy(currentGroup = group ?: it.currentGroup, locateTarget = guid to System.nanoTime()) }
    }

    /**
     * Reads the current group's guid list from the store every time rather than from the cache, so
     * it already reflects removals written to the store.
     */
    private fun currentGuids(): List<String> = MmkvManager.decodeServerList(_uiState.value.currentGroup)

    /**
     * The profile is null for guids without a stored config; duplicateGuids skips those, while
     * invalidGuids counts them as invalid.
     */
    private fun currentProfiles() = currentGuids().map { it to MmkvManager.decodeServerConfig(it) }

    fun removeServer(guid: String) = removeServers(listOf(guid))

    /**
     * Takes every guid the current group lists; a guid also listed by another subscription is
     * removed from that list too.
     */
    fun removeAllServers() = removeServers(currentGuids())

    fun removeDuplicateServers() = removeServers(duplicateGuids(currentProfiles()))

    fun removeInvalidServers() = removeServers(invalidGuids(currentProfiles()))

    /**
     * Removes [guids] from the store and from their subscriptions' lists, moves the selection to a
     * remaining server when the selected one goes, and rebuilds the tabs.
     */
    private fun removeServers(guids: List<String>) {
        viewModelScope.launch {
            // Checked before anything is deleted, while the selection still names a guid that is
            // being removed.
            val selectedGoes = dataSource.selectServer in guids
            dataSource.subscriptions.forEach { sub ->
                val list = MmkvManager.decodeServerList(sub.guid)
                // removeAll returns true only when something was removed, so subscriptions that
                // don't list these guids are not rewritten.
                if (list.removeAll(guids)) MmkvManager.encodeServerList(sub.guid, list)
            }
            // Subscription lists are rewritten before the configs are deleted.
            guids.forEach { MmkvManager.removeServer(it) }
            // The replacement is the first server still listed in the current group; if that group
            // is now empty, no new selection is stored.
            if (selectedGoes) currentGuids().firstOrNull()?.let { MmkvManager.setSelectServer(it) }
            // The count is of the guids requested; for example, removing three duplicates toasts
            // 3.
            toast(app.getString(R.string.toast_servers_removed, guids.size))
            // Forced, so cached lists that still hold the removed servers are read again.
            setupGroupTab(forceRefresh = true)
        }
    }

    /** Stores the edited [profile] of [guid] and shows it. */
    fun saveServer(guid: String, profile: ProfileItem) {
        // Stored before the refresh is launched, so the forced reload reads the edited profile.
        MmkvManager.encodeServerConfig(guid, profile)
        viewModelScope.launch { setupGroupTab(forceRefresh = true) }
    }

    /** Share links of the current group's servers to the clipboard, one a line. */
    fun exportAll() = copyToClipboard(app, currentGuids().mapNotNull { AngConfigManager.shareConfig(it) }.joinToString("\n"))

    fun showQRCode(guid: String) {
        // With no share link, the method shows a failure toast and sets no QR state.
        val link = AngConfigManager.shareConfig(guid) ?: return toastError(R.string.toast_failure)
        // The bitmap is built on the calling thread. Setting it shows the QR code until
        // dismissQRCode clears it.
        _uiState.update { it.copy(shareQRCodeBitmap = createQRCode(link)) }
    }

    /**
     * Clearing the bitmap to null is what hides the QR code.
     */
    fun dismissQRCode() = _uiState.update { it.copy(shareQRCodeBitmap = null) }

    /** Downloads every subscription again, then rebuilds the tabs. A failed download toasts a failure. */
    fun updateSubscriptions() {
        viewModelScope.launch {
            // Loading is raised before the downloads and lowered after them, but before the tabs
            // are rebuilt.
            _isLoading.value = true
            // The server count of each subscription, null where its download failed.
            val counts = withContext(Dispatchers.IO) {
                dataSource.subscriptions.map {
                    // Each subscription is tried separately, so one failure doesn't stop the rest;
                    // a failure calls FreepnetLogUploader.sendSoon and records null.
                    runCatching { AngConfigManager.updateConfigViaSub(it).configCount }
                        .onFailure { FreepnetLogUploader.sendSoon(app) }.getOrNull()
                }
            }
            _isLoading.value = false
            // Any null means at least one download failed. For example, counts [5, null, 3] show
            // only the failure toast, while [5, 0, 3] toast 8.
            if (null in counts) {
                toastError(R.string.toast_failure)
            } else {
                toast(app.getString(R.string.toast_subscriptions_updated, counts.sumOf { it ?: 0 }))
            }
            // Runs in both cases, since the subscriptions that succeeded may have changed.
            setupGroupTab(forceRefresh = true)
        }
    }
}

/** Setting: ask before removing a server (no screen sets it, so it is off unless stored). */
internal const val PREF_CONFIRM_REMOVE = "pref_confirm_remove"

/** Guids of servers whose profile repeats an earlier one in every field but the name. */
internal fun duplicateGuids(servers: List<Pair<String, ProfileItem?>>): List<String> {
    // Remarks are blanked on a copy before it is added to the set, so two profiles that differ
    // only by name compare equal under the data class's field equality.
    val seen = HashSet<ProfileItem>()
    // The first profile of each equal set is kept and later ones are returned. For example, A, a
    // renamed A, then C gives only the renamed A. Null profiles are neither counted nor returned.
    return servers.filter { (_, profile) -> profile != null && !seen.add(profile.copy(remarks = "")) }.map { it.first }
}

/** Guids of servers that cannot be connected to: no stored profile, no address or no valid port. */
internal fun invalidGuids(servers: List<Pair<String, ProfileItem?>>): List<String> = servers.filter { (_, profile) ->
    profile == null || profile.server.isNullOrBlank() || profile.serverPort?.toIntOrNull() !in 1..65535
}.map { it.first }

/**
 * 300000 ms is 5 minutes, 10000 ms is 10 seconds, 3600000 ms is 1 hour.
 */
private const val FREEPNET_SUB_FIRST_DELAY_MS = 300000L
private const val FREEPNET_SUB_INTERVAL_MS = 300000L
private const val FREEPNET_UPDATE_FIRST_DELAY_MS = 10000L
private const val FREEPNET_UPDATE_INTERVAL_MS = 3600000L

/**
 * Patches test delays into a server list by guid, keeping its order and size. For example, servers
 * a(0) and b(120) with updates {b: 120, c: 50} return the same two instances, since b is unchanged
 * and c isn't listed.
 */
internal fun applyTestDelayResults(
    servers: List<ServersCache>,
    updates: Map<String, Long>
): List<ServersCache> =
    servers.map { server ->
        val newDelay = updates[server.guid]
        // Servers missing from updates or with an unchanged delay keep their instance; only
        // changed entries are copied.
        if (newDelay == null || newDelay == server.testDelayMillis) {
            server
        } else {
            server.copy(testDelayMillis = newDelay)
        }
    }

/**
 * Mirrors [applyTestDelayResults] but for server rows.
 */
internal fun applyTestDelayResultsToRows(
    rows: List<ServerRowUiModel>,
    updates: Map<String, Long>
): List<ServerRowUiModel> =
    rows.map { row ->
        val newDelay = updates[row.guid]
        // Same rule as for servers: unchanged rows stay the same instance.
        if (newDelay == null || newDelay == row.testDelayMillis) {
            row
        } else {
            row.copy(testDelayMillis = newDelay)
        }
    }
