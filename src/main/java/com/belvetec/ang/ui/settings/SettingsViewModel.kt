/*
 * Keeps the settings screen's state. Each setting is a Compose MutableState that starts from its
 * MMKV value, and storedState writes every assignment back to MMKV. One-shot messages such as the
 * missing-root snackbar go through a buffered channel that the screen reads as a flow. The
 * validators only check typed text and return it trimmed or null, and the caller does the saving.
 */
package com.belvetec.ang.ui.settings

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.base.BaseViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * State and rules of the settings screen. Settings live in MMKV; the states handed out here write
 * every change straight through to it.
 */
class SettingsViewModel(application: Application) : BaseViewModel(application) {

    /**
     * The channel is buffered, so a send from checkAndRequestRoot seldom suspends. Because it is
     * read through receiveAsFlow, each event reaches one collector only and is never replayed to a
     * later one.
     */
    private val _event = Channel<SettingsUiEvent>(Channel.BUFFERED)
    val event: Flow<SettingsUiEvent> = _event.receiveAsFlow()

    /** Whether the device has a system VPN settings screen to open. */
    val systemVpnSettingsAvailable: StateFlow<Boolean> = MutableStateFlow(
        Intent(Settings.ACTION_VPN_SETTINGS).resolveActivity(application.packageManager) != null
    )

    /** The IP API URL ([AppConfig.PREF_IP_API_URL]); the JVM getter is renamed so that it does not clash with [getIpApiUrl]. */
    @get:JvmName("ipApiUrlState")
    val ipApiUrl: MutableState<String> = rememberString(AppConfig.PREF_IP_API_URL, "", prefDefaultsInitialized)

    /**
     * Returns the state's current value, not a fresh MMKV read.
     */
    fun getIpApiUrl(): String = ipApiUrl.value

    /** An MMKV-backed state; [readStored] false starts it from [default] instead of the stored value. */
    fun rememberBool(key: String, default: Boolean, readStored: Boolean): MutableState<Boolean> =
        storedState(if (readStored) MmkvManager.decodeSettingsBool(key, default) else default) {
            // This runs on every assignment, even when the value has not changed.
            MmkvManager.encodeSettings(key, it)
        }

    /** As [rememberBool], for a string setting. */
    fun rememberString(key: String, default: String, readStored: Boolean): MutableState<String> =
        storedState(if (readStored) MmkvManager.decodeSettingsString(key) ?: default else default) {
            // A stored empty string is kept as it is. Only a null from decodeSettingsString falls
            // back to default.
            MmkvManager.encodeSettings(key, it)
        }

    private fun <T> storedState(initial: T, save: (T) -> Unit): MutableState<T> {
        val state = mutableStateOf(initial)
        // Everything is delegated to state except the value property and component2. That way
        // every write, direct or through destructuring, also calls save.
        return object : MutableState<T> by state {
            override var value: T
                get() = state.value
                set(value) {
                    state.value = value
                    save(value)
                }

            // Without this override, the setter from destructuring (val (v, setV) = state) would
            // change the inner state and skip save.
            override fun component2(): (T) -> Unit = { value = it }
        }
    }

    /** Runs [onGranted] when the device has root; otherwise tells the user so. */
    fun checkAndRequestRoot(onGranted: () -> Unit) {
        if (RootManager.cachedRoot()) {
            onGranted()
        } else {
            // send suspends, so it runs in viewModelScope. The message text is read from resources
            // when it is sent.
            viewModelScope.launch {
                _event.send(SettingsUiEvent.ShowSnackbar(getApplication<Application>().getString(R.string.toast_root_unavailable)))
            }
        }
    }

    /**
     * Accepts an observatory duration as it is being typed: empty, or numbers with the core's units
     * ("30s", "1h30m", "500ms"), the last unit still missing. Returns the trimmed text, or null.
     */
    fun validateObservatoryDuration(input: String): String? =
        input.trim().takeIf { DURATION.matches(it) }

    /** Accepts an empty sampling count or a whole number from 1 to 10; returns it trimmed, or null. */
    fun validateObservatorySampling(input: String): String? {
        val text = input.trim()
        // toIntOrNull gives null for text that is not a number, and null is not in 1..10. So " 5 "
        // gives "5", while "0", "11" and "abc" give null.
        return text.takeIf { it.isEmpty() || it.toIntOrNull() in 1..10 }
    }

    private companion object {
        /**
         * The pattern is repeats of digits plus a unit, then optional bare digits. For example,
         * "1h30m" is two repeats, "1h3" leaves 3 still waiting for its unit, and "" matches. "h"
         * and "1.5s" fail.
         */
        val DURATION = Regex("(\\d+(ns|us|µs|ms|s|m|h))*\\d*")
    }
}
