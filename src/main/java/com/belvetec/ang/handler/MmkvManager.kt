/*
 * Keeps the app's persistent data in six MMKV files opened in multi-process mode: settings,
 * subscriptions and profiles as JSON, raw links and test delays keyed by server guid, and
 * per-subscription guid lists plus the selected guid in the main file. A server spans several
 * stores, so adding one takes encodeServerConfig, encodeServerRaw and a list update, and
 * removeServer clears them all.
 */
package com.belvetec.ang.handler

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The app's key-value store on MMKV: settings, subscriptions, server profiles with the share links
 * they came from, the server list of each subscription, test results and the selected server.
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    /**
     * A subscription's list key is this prefix plus its id.
     */
    private const val KEY_SERVER_LIST = "SERVER_LIST_"

    /**
     * Each file opens on first use; multi-process mode lets the app's processes share it.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val profileStorage by lazy { MMKV.mmkvWithID("PROFILE_FULL_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage by lazy { MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE) }
    /**
     * Holds the delay-test results by server guid.
     */
    private val serverAffStorage by lazy { MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    //region settings

    /** Stores [value]; null removes the key. */
    fun encodeSettings(key: String, value: String?) {
        // Null is stored as absence, so a later read returns its default.
        if (value == null) settingsStorage.removeValueForKey(key) else settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Boolean) {
        settingsStorage.encode(key, value)
    }

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    /** A switch setting as Compose state: reads the stored value once, writes every change back. */
    @Composable
    fun rememberMmkvBool(key: String, default: Boolean): MutableState<Boolean> =
        remember(key) { persisted(decodeSettingsBool(key, default)) { encodeSettings(key, it) } }

    /** A text setting as Compose state: reads the stored value once, writes every change back. */
    @Composable
    fun rememberMmkvString(key: String, default: String): MutableState<String> =
        remember(key) { persisted(decodeSettingsString(key) ?: default) { encodeSettings(key, it) } }

    /**
     * Wraps a Compose state so each assignment also calls save; reads go through the inner state,
     * so recomposition tracks them, and the store is not read again.
     */
    private fun <T> persisted(initial: T, save: (T) -> Unit): MutableState<T> {
        val state = mutableStateOf(initial)
        return object : MutableState<T> {
            override var value: T
                get() = state.value
                set(v) {
                    state.value = v
                    // Saves on every assignment, even of an equal value.
                    save(v)
                }

            override fun component1(): T = value
            // The destructured setter goes through value, so it saves too.
            override fun component2(): (T) -> Unit = { value = it }
        }
    }

    //endregion

    //region subscriptions

    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.allKeys().orEmpty().sorted().mapNotNull { id -> decodeSubscription(id)?.let { SubscriptionCache(id, it) } }

    fun decodeSubscription(subId: String): SubscriptionItem? =
        JsonUtil.fromJson(subStorage.decodeString(subId), SubscriptionItem::class.java)

    fun encodeSubscription(subId: String, item: SubscriptionItem) {
        subStorage.encode(subId, JsonUtil.toJson(item))
    }

    /** Removes the subscription with its servers. */
    fun removeSubscription(subId: String) {
        // Servers go first, while their list can still be read.
        decodeServerList(subId).forEach { removeServer(it) }
        mainStorage.removeValueForKey(KEY_SERVER_LIST + subId)
        subStorage.removeValueForKey(subId)
    }

    //endregion

    //region servers

    /** Guids of the servers of subscription [subId], in list order. */
    fun decodeServerList(subId: String): MutableList<String> =
        JsonUtil.fromJson(mainStorage.decodeString(KEY_SERVER_LIST + subId), Array<String>::class.java)
            ?.toMutableList() ?: mutableListOf()

    fun encodeServerList(subId: String, guids: List<String>) {
        // Stored as a JSON array; decodeServerList gives an empty list when none is stored.
        mainStorage.encode(KEY_SERVER_LIST + subId, JsonUtil.toJson(guids))
    }

    fun decodeServerConfig(guid: String): ProfileItem? =
        JsonUtil.fromJson(profileStorage.decodeString(guid), ProfileItem::class.java)

    /** Stores [config] under [guid] (a new guid when empty) and returns the guid. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A new guid is a random UUID without dashes, 32 hex digits.
        val key = guid.ifEmpty { UUID.randomUUID().toString().replace("-", "") }
        profileStorage.encode(key, JsonUtil.toJson(config))
        return key
    }

    /** Removes the profile, its share link and test result; a selected one is unselected. */
    fun removeServer(guid: String) {
        // Cleared first so the selection does not point at a removed server.
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        profileStorage.removeValueForKey(guid)
        serverRawStorage.removeValueForKey(guid)
        serverAffStorage.removeValueForKey(guid)
    }

    /** The share link the server was imported from. */
    fun decodeServerRaw(guid: String): String? = serverRawStorage.decodeString(guid)

    fun encodeServerRaw(guid: String, raw: String) {
        serverRawStorage.encode(guid, raw)
    }

    /** Last test delay in ms: 0 = untested, -1 = failed. */
    fun decodeServerTestDelayMillis(guid: String): Long = serverAffStorage.decodeLong(guid, 0L)

    fun encodeServerTestDelayMillis(guid: String, delayMillis: Long) {
        serverAffStorage.encode(guid, delayMillis)
    }

    /**
     * Null when nothing is selected or the selected server was removed.
     */
    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    //endregion
}
