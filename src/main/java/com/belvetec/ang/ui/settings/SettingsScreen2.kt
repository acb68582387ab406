/*
 * Builds the settings screen as one scrolling column of collapsible groups. Each group holds
 * switch, list and text items bound to state values. Most values come from viewModel.rememberBool
 * or rememberString and change only through the objects those return. A few values are read
 * straight from SharedPreferences into mutableStateOf and written back by hand with apply: mode,
 * ru_direct, core log level, the root flags and the local proxy flag. The mode string drives
 * isVpn, effectiveLocalProxy and hevTunEnabled, which set every item's enabled state on each
 * recomposition. Snackbar text arrives through the view model's event flow, and root toggles pass
 * through the view model's root request before any state changes.
 */
package com.belvetec.ang.ui.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.root.RootManager
import com.belvetec.ang.ui.compose.CollapsiblePreferenceGroupHeader
import com.belvetec.ang.ui.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.compose.SettingsEditItem
import com.belvetec.ang.ui.compose.SettingsListItem
import com.belvetec.ang.ui.compose.SettingsMenuItem
import com.belvetec.ang.ui.compose.SettingsSwitchItem
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * The view model supplies preference state, validators and the root request. The three callbacks
 * are only forwarded: onBack from the top bar's back button, onSystemVpnSettingsClicked from the
 * advanced group and onModeHelpClicked from the mode group. The opt-in permits experimental
 * Material 3 calls in the body.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen2(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit,
    onModeHelpClicked: () -> Unit,
) {

        // The context is used only to open the two SharedPreferences files and to read the theme
        // mode. It is read during composition, so it is the context of the hosting composition.
        val context = LocalContext.current
        // Entries and values are passed side by side, so both arrays must keep the same order and
        // length.
        val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night_entries).map { it }
        // map { it } copies each string array into a List<String>. These two lists are built on
        // every recomposition because they sit outside remember, and they are passed as a pair to
        // the night mode list item.
        val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_values).map { it }
        // The host state is remembered so the same instance is shared by the event collector and
        // by the SnackbarHost inside Scaffold. A new instance on each recomposition would leave
        // the collector showing snackbars on a host that is no longer displayed.
        val snackbarHostState = remember { SnackbarHostState() }
        // One scroll state drives both verticalScrollbar and verticalScroll on the column, so the
        // scrollbar reflects the same position the content scrolls to.
        val scrollState = rememberScrollState()

        // Keyed on Unit, so the collector starts once when the screen enters composition and is
        // cancelled when it leaves. It is not restarted on recomposition.
        LaunchedEffect(Unit) {
            // Collection runs for the whole time the screen is in composition. event.message is
            // passed to showSnackbar with no action label or duration, so Material 3's defaults
            // apply.
            viewModel.event.collect { event ->
                when (event) {
                    is SettingsUiEvent.ShowSnackbar -> {
                        // showSnackbar suspends until the snackbar is dismissed, so later events
                        // wait in the collector and are shown one at a time.
                        snackbarHostState.showSnackbar(event.message)
                    }
                }
            }
        }

        // Dynamic color needs API 31 (Android 12, VERSION_CODES.S) or higher. The check never
        // changes at runtime, so it is remembered once.
        val dynamicColorSupported = remember {
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
        }

        // Each preference is wrapped in remember, so its read runs once while the screen is in
        // composition, not on every recomposition.
        val preferIpv6 = remember {
            // Each rememberBool call receives the preference key, the value to use when nothing is
            // stored, and prefDefaultsInitialized. Only .value of the result is used on this
            // screen: items read it as their checked state and handlers assign it.
            viewModel.rememberBool(AppConfig.PREF_PREFER_IPV6, false, prefDefaultsInitialized)
        }
        val localDns = remember {
            // Local DNS defaults to true. Its value gates two other items: fake DNS is editable
            // only when it is on, and the VPN DNS field only when it is off, both in VPN mode
            // only.
            viewModel.rememberBool(AppConfig.PREF_LOCAL_DNS_ENABLED, true, prefDefaultsInitialized)
        }
        val fakeDns = remember {
            // Fake DNS also defaults to true, but a stored true does not make the switch editable.
            // It is enabled only when isVpn and localDns are both true.
            viewModel.rememberBool(AppConfig.PREF_FAKE_DNS_ENABLED, true, prefDefaultsInitialized)
        }
        val useHevTun = remember {
            // The stored HEV tunnel flag defaults to true. It is combined with isVpn into
            // hevTunEnabled, which gates the HEV log level and read/write timeout items.
            viewModel.rememberBool(AppConfig.PREF_USE_HEVTUN, true, prefDefaultsInitialized)
        }
        val ipv6Enabled = remember {
            // IPv6 enabled and prefer IPv6 are independent on this screen. Neither switch's
            // enabled state depends on the other.
            viewModel.rememberBool(AppConfig.PREF_IPV6_ENABLED, true, prefDefaultsInitialized)
        }
        val speedEnabled = remember {
            // Speed display defaults to false and sits in the UI group with no gating. Its handler
            // only assigns the state.
            viewModel.rememberBool(AppConfig.PREF_SPEED_ENABLED, false, prefDefaultsInitialized)
        }
        val doubleColumnDisplay = remember {
            // Besides its state, a change to this flag calls
            // SettingsChangeManager.makeSetupGroupTab, as the handler in the UI group shows.
            viewModel.rememberBool(AppConfig.PREF_DOUBLE_COLUMN_DISPLAY, false, prefDefaultsInitialized)
        }
        val dynamicColor = remember {
            // The stored value is read even on devices below API 31. There the switch shows it but
            // is disabled, so it can only change on supported devices.
            viewModel.rememberBool(AppConfig.PREF_DYNAMIC_COLOR, false, prefDefaultsInitialized)
        }

        val sniffingEnabled = remember {
            // Sniffing and route-only are separate switches in the core group. Neither one enables
            // or disables the other.
            viewModel.rememberBool(AppConfig.PREF_SNIFFING_ENABLED, false, prefDefaultsInitialized)
        }
        val routeOnlyEnabled = remember {
            // Route-only defaults to false. Its handler assigns the state and nothing else.
            viewModel.rememberBool(AppConfig.PREF_ROUTE_ONLY_ENABLED, false, prefDefaultsInitialized)
        }
        // Unlike the neighbouring rememberBool values, this is a plain state read once from the
        // AppConfig.ANG_CONFIG preferences file, using a literal key and defaulting to false. Each
        // change is written back to that file through localProxyPrefs.
        val localProxyPrefs = remember {
            // localProxyPrefs is used only to write pref_enable_local_proxy: from the HEV tunnel
            // switch's off-to-on path and from the local proxy switch. Both writes go to the
            // ANG_CONFIG file that the initial read below uses.
            context.getSharedPreferences(AppConfig.ANG_CONFIG, android.content.Context.MODE_PRIVATE)
        }
        val enableLocalProxy = remember {
            mutableStateOf(
                context.let {
                    val prefs = it.getSharedPreferences(AppConfig.ANG_CONFIG, android.content.Context.MODE_PRIVATE)
                    // The literal key must match the two writes exactly. If they drifted apart,
                    // the switch would always open at its default of false.
                    prefs.getBoolean("pref_enable_local_proxy", false)
                }
            )
        }
        val proxySharing = remember {
            // Proxy sharing defaults to false and is editable only while effectiveLocalProxy is
            // true. That means always in proxy-only mode, and in VPN mode only when the local
            // proxy switch is on.
            viewModel.rememberBool(AppConfig.PREF_PROXY_SHARING_ENABLED, false, prefDefaultsInitialized)
        }

        val remoteDns = remember {
            // Remote DNS defaults to AppConfig.DNS_AGENT. Its field in the core group is never
            // disabled.
            viewModel.rememberString(AppConfig.PREF_REMOTE_DNS, AppConfig.DNS_AGENT, prefDefaultsInitialized)
        }
        val domesticDns = remember {
            // Domestic DNS and DNS hosts default to empty strings and are plain text fields
            // without gating. The handlers store the text exactly as typed.
            viewModel.rememberString(AppConfig.PREF_DOMESTIC_DNS, "", prefDefaultsInitialized)
        }
        val dnsHosts = remember {
            viewModel.rememberString(AppConfig.PREF_DNS_HOSTS, "", prefDefaultsInitialized)
        }
        val vpnDns = remember {
            // VPN DNS defaults to AppConfig.DNS_VPN. It is editable only in VPN mode with local
            // DNS off. Otherwise the stored value stays but cannot be changed here.
            viewModel.rememberString(AppConfig.PREF_VPN_DNS, AppConfig.DNS_VPN, prefDefaultsInitialized)
        }
        val appendHttpProxy = remember {
            // The appended HTTP proxy flag is the only preference this screen clears by itself:
            // the local proxy switch sets it to false when the proxy is turned off.
            viewModel.rememberBool(AppConfig.PREF_APPEND_HTTP_PROXY, false, prefDefaultsInitialized)
        }
        val socksPort = remember {
            // The SOCKS port is held as a String even though its field takes number input. This
            // screen never parses it, so text is stored as typed.
            viewModel.rememberString(AppConfig.PREF_SOCKS_PORT, AppConfig.PORT_SOCKS, prefDefaultsInitialized)
        }
        val dynamicSocksPort = remember {
            // When dynamic SOCKS port is on, the fixed port field is disabled, though its stored
            // text is kept.
            viewModel.rememberBool(AppConfig.PREF_DYNAMIC_SOCKS_PORT, false, prefDefaultsInitialized)
        }
        val socksUsername = remember {
            viewModel.rememberString(AppConfig.PREF_SOCKS_USERNAME, "", prefDefaultsInitialized)
        }
        val socksPassword = remember {
            // The password is held as a plain String state like the username. Only the field's
            // isPasswordInput flag distinguishes it.
            viewModel.rememberString(AppConfig.PREF_SOCKS_PASSWORD, "", prefDefaultsInitialized)
        }
        val socksEnableUdp = remember {
            // UDP for SOCKS defaults to false and, like the other SOCKS items, is editable only
            // while effectiveLocalProxy is true.
            viewModel.rememberBool(AppConfig.PREF_SOCKS_ENABLE_UDP, false, prefDefaultsInitialized)
        }

        // This is a different preferences file (AppConfig.PREFS_KEY) from the one read for the
        // local proxy flag. Keys read here must be stored in this file to be seen.
        val prefs = remember {
            // This file holds pref_ru_direct, pref_mode, pref_core_loglevel and the three root
            // keys. It is read into state here and written back by the matching handlers and root
            // toggle functions.
            context.getSharedPreferences(AppConfig.PREFS_KEY, android.content.Context.MODE_PRIVATE)
        }
        // The default is true. A device that never stored pref_ru_direct shows the switch on, and
        // the key is written only when the switch in the VPN group is toggled.
        val ruDirect = remember {
            // Read once from SharedPreferences. Later changes to the stored value are not seen
            // while this screen stays in composition.
            mutableStateOf(prefs.getBoolean("pref_ru_direct", true))
        }
        // With no stored mode the screen opens in "VPN", so isVpn is true and the VPN-only items
        // start editable.
        val mode = remember {
            // getString is nullable in Kotlin even when given a default, so the elvis keeps the
            // state a non-null String.
            mutableStateOf(prefs.getString("pref_mode", "VPN") ?: "VPN")
        }
        // context.let only opens a scope. The locale comes from AppCompatDelegate, not from the
        // context. The chosen tag is later passed to AppLocaleManager.setApplicationLanguage.
        val language = remember {
            // With no app-specific locale set, AppCompat returns an empty list, so the default tag
            // is used to match an entry in the language list.
            mutableStateOf(context.let { AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { AppConfig.LANGUAGE_DEFAULT_TAG } })
        }
        val uiModeNight = remember {
            // The initial night mode comes from ThemeManager.getThemeMode. A change is sent back
            // through ThemeManager.setThemeMode, not through prefs, so ThemeManager owns where it
            // is stored.
            mutableStateOf(context.let { ThemeManager.getThemeMode(it) })
        }
        // Stored under pref_core_loglevel in the PREFS_KEY file. Its list handler writes the same
        // key and file with apply, so the next read sees the new level.
        val coreLogLevel = remember {
            // The elvis has the same reason as for mode: it keeps a non-null String when the
            // stored value is null.
            mutableStateOf(prefs.getString("pref_core_loglevel", "warning") ?: "warning")
        }

        val outboundResolveMethod = remember {
            // The default "1" is a String because list values are compared as strings against
            // outbound_resolve_values.
            viewModel.rememberString(AppConfig.PREF_OUTBOUND_DOMAIN_RESOLVE_METHOD, "1", prefDefaultsInitialized)
        }
        val vpnBypassLan = remember {
            // The LAN bypass choice and the interface address index take their defaults from
            // AppConfig. Both lists are editable only in VPN mode.
            viewModel.rememberString(AppConfig.PREF_VPN_BYPASS_LAN, AppConfig.VPN_BYPASS_LAN_DEFAULT, prefDefaultsInitialized)
        }
        val vpnInterfaceAddress = remember {
            // Although named an index, the value is stored and compared as a String against
            // interface_address_values.
            viewModel.rememberString(AppConfig.PREF_VPN_INTERFACE_ADDRESS_CONFIG_INDEX, AppConfig.VPN_INTERFACE_ADDRESS_CONFIG_INDEX_DEFAULT, prefDefaultsInitialized)
        }
        val vpnMtu = remember {
            // MTU defaults to empty and is stored as typed text. Its field is number input and is
            // editable only in VPN mode.
            viewModel.rememberString(AppConfig.PREF_VPN_MTU, "", prefDefaultsInitialized)
        }
        val hevTunLogLevel = remember {
            // The HEV log level and read/write timeout both default to empty. They are editable
            // only while hevTunEnabled is true.
            viewModel.rememberString(AppConfig.PREF_HEV_TUNNEL_LOGLEVEL, "", prefDefaultsInitialized)
        }
        val hevTunRwTimeout = remember {
            viewModel.rememberString(AppConfig.PREF_HEV_TUNNEL_RW_TIMEOUT, "", prefDefaultsInitialized)
        }

        // Mux defaults to false. Its switch gates both concurrency fields and the XUDP QUIC list.
        val mux = remember {
            viewModel.rememberBool(AppConfig.PREF_MUX_ENABLED, false, prefDefaultsInitialized)
        }
        val muxConcurrency = remember {
            // Unlike the XUDP concurrency, this value is never parsed on this screen. Any typed
            // text is kept as is.
            viewModel.rememberString(AppConfig.PREF_MUX_CONCURRENCY, "8", prefDefaultsInitialized)
        }
        val muxXudpConcurrency = remember {
            // This default must stay equal to the fallback used when parsing this value in the mux
            // group.
            viewModel.rememberString(AppConfig.PREF_MUX_XUDP_CONCURRENCY, "16", prefDefaultsInitialized)
        }
        val muxXudpQuic = remember {
            // The QUIC choice defaults to "reject" and is compared against mux_xudp_quic_values.
            viewModel.rememberString(AppConfig.PREF_MUX_XUDP_QUIC, "reject", prefDefaultsInitialized)
        }

        val fragment = remember {
            // Fragment defaults to false. It gates the packets list and the length, interval and
            // max split fields, but turning it off keeps their stored values.
            viewModel.rememberBool(AppConfig.PREF_FRAGMENT_ENABLED, false, prefDefaultsInitialized)
        }
        val fragmentPackets = remember {
            viewModel.rememberString(AppConfig.PREF_FRAGMENT_PACKETS, "tlshello", prefDefaultsInitialized)
        }
        val fragmentLength = remember {
            // Length and interval defaults are ranges written as text, such as "50-100". These two
            // fields use plain text input, so a hyphen can be typed.
            viewModel.rememberString(AppConfig.PREF_FRAGMENT_LENGTH, "50-100", prefDefaultsInitialized)
        }
        val fragmentInterval = remember {
            viewModel.rememberString(AppConfig.PREF_FRAGMENT_INTERVAL, "10-20", prefDefaultsInitialized)
        }
        val fragmentMaxSplit = remember {
            // The max split default is also a range string, though its field is set to number
            // input.
            viewModel.rememberString(AppConfig.PREF_FRAGMENT_MAX_SPLIT, "100-200", prefDefaultsInitialized)
        }

        val observatoryLeastPingInterval = remember {
            // The observatory durations and sampling default to empty. Their fields store only
            // what the view model's validators return.
            viewModel.rememberString(AppConfig.PREF_OBSERVATORY_LEAST_PING_INTERVAL, "", prefDefaultsInitialized)
        }
        val observatoryLeastLoadInterval = remember {
            viewModel.rememberString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_INTERVAL, "", prefDefaultsInitialized)
        }
        val observatoryLeastLoadMethod = remember {
            // The least-load method defaults to "burst" and is picked from
            // observatory_least_load_method_values.
            viewModel.rememberString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_METHOD, "burst", prefDefaultsInitialized)
        }
        val observatoryLeastLoadSampling = remember {
            viewModel.rememberString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_SAMPLING, "", prefDefaultsInitialized)
        }
        val observatoryLeastLoadTimeout = remember {
            viewModel.rememberString(AppConfig.PREF_OBSERVATORY_LEAST_LOAD_TIMEOUT, "", prefDefaultsInitialized)
        }

        val isBooted = remember {
            // This boot flag defaults to false and sits in the advanced group with no gating.
            viewModel.rememberBool(AppConfig.PREF_IS_BOOTED, false, prefDefaultsInitialized)
        }
        val delayTestUrl = remember {
            // The delay test URL, real ping concurrency and IP API URL default to empty and are
            // stored as typed. Only the concurrency field uses number input.
            viewModel.rememberString(AppConfig.PREF_DELAY_TEST_URL, "", prefDefaultsInitialized)
        }
        val realPingConcurrency = remember {
            viewModel.rememberString(AppConfig.PREF_REAL_PING_CONCURRENCY, "", prefDefaultsInitialized)
        }
        val ipApiUrl = remember {
            viewModel.rememberString(AppConfig.PREF_IP_API_URL, "", prefDefaultsInitialized)
        }

        // Every group starts collapsed. Plain remember does not survive activity recreation, such
        // as rotation, so the groups collapse again after it.
        val coreSettingsExpanded = remember { mutableStateOf(false) }
        // One flag per group. Each is read by its header and by the if that composes the group's
        // items. The declaration order here does not set the on-screen order, which is UI, VPN,
        // core, mux, fragment, observatory, advanced, mode.
        val vpnSettingsExpanded = remember { mutableStateOf(false) }
        val muxSettingsExpanded = remember { mutableStateOf(false) }
        val fragmentSettingsExpanded = remember { mutableStateOf(false) }
        val observatorySettingsExpanded = remember { mutableStateOf(false) }
        val advancedSettingsExpanded = remember { mutableStateOf(false) }
        val modeSettingsExpanded = remember { mutableStateOf(false) }
        val uiSettingsExpanded = remember { mutableStateOf(false) }
        // Unlike most group arrays, the core log level arrays are read outside any group, so they
        // are loaded on every recomposition even while the core group is collapsed.
        val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel_entries).map { it }
        val coreLogLevelValues = stringArrayResource(R.array.core_loglevel_values).map { it }

        // Labels and stored values are matched by position. The stored "VPN" must stay identical
        // to the literal checked by isVpn.
        val modeEntries = listOf("VPN", "Proxy Only")
        // modeValues, not modeEntries, is what the handler writes to pref_mode. Selecting "Proxy
        // Only" stores "ProxyOnly".
        val modeValues = listOf("VPN", "ProxyOnly")

        // Derived flags that decide which options are editable
        val isVpn = mode.value == "VPN"
        // Any mode other than exactly "VPN" forces the local proxy on, including an unexpected
        // stored string. For example, with mode "ProxyOnly", isVpn is false, so
        // effectiveLocalProxy is true whatever the switch holds, and hevTunEnabled is false.
        val localProxyForced = !isVpn
        // This, not enableLocalProxy alone, decides whether the SOCKS and HTTP proxy options are
        // editable. Otherwise those options would lock in proxy-only mode while the proxy is still
        // in use.
        val effectiveLocalProxy = localProxyForced || enableLocalProxy.value
        // The HEV tunnel options count only in VPN mode. A stored true is ignored for editability
        // outside it.
        val hevTunEnabled = isVpn && useHevTun.value
        // derivedStateOf makes readers of this value recompose only when the result flips, not on
        // every change to mode.
        val systemVpnSettingsAvailable = remember { derivedStateOf { mode.value == "VPN" } }

        // Root mode shows as on only when both flags are true. Because the bypass flag defaults to
        // true, an unset bypass value leaves the result to PREF_TUN_USE_ROOT alone.
        val enableRootMode = remember {
            // The default for PREF_TUN_USE_ROOT is false, so with neither key stored the switch
            // opens off.
            mutableStateOf(
                prefs.getBoolean(AppConfig.PREF_TUN_USE_ROOT, false) &&
                    prefs.getBoolean(AppConfig.PREF_ROOT_BYPASS_VPN, true)
            )
        }
        val lanSharing = remember {
            // LAN sharing reads only PREF_ROOT_SOCKS5_LISTEN_ALL, default false. It is independent
            // of the root mode pair above.
            mutableStateOf(prefs.getBoolean(AppConfig.PREF_ROOT_SOCKS5_LISTEN_ALL, false))
        }

    // Enabling requires root access; it is requested first when not yet granted.
    fun onRootModeToggled(newValue: Boolean) {
        // Turning on without cached root goes through the root request, and the switch stays off
        // until its callback runs. Turning off never needs root.
        if (newValue && !RootManager.cachedRoot()) {
            // Nothing is assigned before the request. The state and both keys change only inside
            // the callback handed to checkAndRequestRoot.
            viewModel.checkAndRequestRoot {
                enableRootMode.value = true
                // Both keys are written true together, so the AND used by the initial read of
                // enableRootMode gives true on the next visit.
                prefs.edit().putBoolean(AppConfig.PREF_TUN_USE_ROOT, true).putBoolean(AppConfig.PREF_ROOT_BYPASS_VPN, true).apply()
            }
        } else {
            // This branch covers turning off, and turning on when cachedRoot already reports root.
            // For example, on with cached root sets the state true at once and skips the request.
            enableRootMode.value = newValue
            // Both keys always receive the same value. Turning off stores false for both, so the
            // next read gives false && false, which is false.
            prefs.edit().putBoolean(AppConfig.PREF_TUN_USE_ROOT, newValue).putBoolean(AppConfig.PREF_ROOT_BYPASS_VPN, newValue).apply()
        }
    }

    // Only PREF_ROOT_SOCKS5_LISTEN_ALL is touched here. Root mode's keys and state stay as they
    // are.
    fun onLanSharingToggled(newValue: Boolean) {
        // Same rule as root mode: the switch is set on only from the root request callback, and
        // turning off always applies at once.
        if (newValue && !RootManager.cachedRoot()) {
            // As with root mode, the state and the key change together inside the request callback
            // and never before it.
            viewModel.checkAndRequestRoot {
                lanSharing.value = true
                prefs.edit().putBoolean(AppConfig.PREF_ROOT_SOCKS5_LISTEN_ALL, true).apply()
            }
        } else {
            lanSharing.value = newValue
            // Turning off, or turning on with cached root, writes the key at once with apply. The
            // in-memory value is updated immediately and the disk write follows asynchronously.
            prefs.edit().putBoolean(AppConfig.PREF_ROOT_SOCKS5_LISTEN_ALL, newValue).apply()
        }
    }

        // Scaffold places the snackbar host and top bar. The innerPadding it passes to the content
        // keeps the column clear of the top bar.
        androidx.compose.material3.Scaffold(
            snackbarHost = { androidx.compose.material3.SnackbarHost(snackbarHostState) },
            topBar = {
                androidx.compose.material3.CenterAlignedTopAppBar(
                    title = { Text(stringResource(R.string.title_settings)) },
                    navigationIcon = {
                        androidx.compose.material3.IconButton(onClick = { onBack() }) {
                            // The auto-mirrored arrow flips in right-to-left layouts.
                            Icon(
                                imageVector = androidx.compose.material.icons.Icons.AutoMirrored
                                    .Filled.ArrowBack,
                                contentDescription =
                                    stringResource(R.string.action_back),
                            )
                        }
                    },
                )
            },
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScrollbar(scrollState)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each header receives its group's current flag and writes the new value back
                // through onExpandedChange. The items below are composed only while the flag is
                // true.
                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_ui_settings),
                    expanded = uiSettingsExpanded.value,
                    onExpandedChange = { uiSettingsExpanded.value = it }
                )
                // Items in a group are composed only while it is expanded, so their resource
                // arrays are read only then.
                if (uiSettingsExpanded.value) {
                    // The handler assigns the state only. Any further effect depends on the object
                    // returned by rememberBool.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_speed_enabled),
                        summary = stringResource(R.string.summary_pref_speed_enabled),
                        checked = speedEnabled.value,
                        onCheckedChange = {
                            speedEnabled.value = it
                        },
                    )
                    // makeSetupGroupTab runs after the state is set, in the same change handler.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_double_column_display),
                        summary = stringResource(R.string.summary_pref_double_column_display),
                        checked = doubleColumnDisplay.value,
                        onCheckedChange = {
                            doubleColumnDisplay.value = it
                            SettingsChangeManager.makeSetupGroupTab()
                        },
                    )
                    // On older APIs the switch is disabled but still shows the stored value.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_dynamic_color),
                        summary = stringResource(R.string.summary_pref_dynamic_color),
                        checked = dynamicColor.value,
                        enabled = dynamicColorSupported,
                        onCheckedChange = {
                            dynamicColor.value = it
                            ThemeManager.setDynamicColorEnabled(it)
                        },
                    )
                    val languageEntries = stringArrayResource(R.array.language_entries).map { it }
                    val languageValues = stringArrayResource(R.array.language_values).map { it }
                    // The selected value is assigned to state first, then passed to
                    // AppLocaleManager.setApplicationLanguage. Entries and values come from two
                    // arrays that must stay aligned by position.
                    SettingsListItem(
                        title = stringResource(R.string.title_language),
                        entries = languageEntries,
                        entryValues = languageValues,
                        value = language.value,
                        onValueChange = {
                            language.value = it
                            AppLocaleManager.setApplicationLanguage(it)
                        },
                    )
                    // Unlike most lists, this one writes nothing through the view model.
                    // ThemeManager.setThemeMode receives the new value right after the state is
                    // set.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_ui_mode_night),
                        entries = uiModeNightEntries,
                        entryValues = uiModeNightValues,
                        value = uiModeNight.value,
                        onValueChange = {
                            uiModeNight.value = it
                            ThemeManager.setThemeMode(it)
                        },
                    )
                }
                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_vpn_settings),
                    expanded = vpnSettingsExpanded.value,
                    onExpandedChange = { vpnSettingsExpanded.value = it }
                )
                if (vpnSettingsExpanded.value) {
                    // This switch writes pref_ru_direct itself with apply, into the PREFS_KEY
                    // file. It has no enabled condition, so it stays editable in both modes.
                    SettingsSwitchItem(
                        title = stringResource(R.string.freepnet_ru_direct),
                        summary = stringResource(R.string.freepnet_ru_direct_summary),
                        checked = ruDirect.value,
                        onCheckedChange = {
                            ruDirect.value = it
                            prefs.edit().putBoolean("pref_ru_direct", it).apply()
                        },
                    )
                    // IPv6 enabled has no enabled condition and does not affect the prefer IPv6
                    // switch below.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_ipv6_enabled),
                        summary = stringResource(R.string.summary_pref_ipv6_enabled),
                        checked = ipv6Enabled.value,
                        onCheckedChange = {
                            ipv6Enabled.value = it
                        },
                    )
                    // Prefer IPv6 stays editable even when IPv6 enabled is off, since nothing on
                    // this screen links them.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_prefer_ipv6),
                        summary = stringResource(R.string.summary_pref_prefer_ipv6),
                        checked = preferIpv6.value,
                        onCheckedChange = {
                            preferIpv6.value = it
                        },
                    )
                    // Local DNS applies only in VPN mode.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_local_dns_enabled),
                        summary = stringResource(R.string.summary_pref_local_dns_enabled),
                        checked = localDns.value,
                        enabled = isVpn,
                        onCheckedChange = {
                            localDns.value = it
                        },
                    )
                    // Fake DNS can be edited only while local DNS is on in VPN mode. The VPN DNS
                    // field below needs local DNS off, so at most one of the two is editable at a
                    // time.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_fake_dns_enabled),
                        summary = stringResource(R.string.summary_pref_fake_dns_enabled),
                        checked = fakeDns.value,
                        enabled = isVpn && localDns.value,
                        onCheckedChange = {
                            fakeDns.value = it
                        },
                    )
                    // For example, in VPN mode with local DNS on, fake DNS is editable and this
                    // field is greyed. With local DNS off, the reverse holds.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_vpn_dns),
                        value = vpnDns.value,
                        onValueChange = {
                            vpnDns.value = it
                        },
                        enabled = isVpn && !localDns.value,
                    )
                    // The appended HTTP proxy depends on a local proxy being in effect, whether
                    // forced or chosen.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_append_http_proxy),
                        summary = stringResource(R.string.summary_pref_append_http_proxy),
                        checked = appendHttpProxy.value,
                        enabled = effectiveLocalProxy,
                        onCheckedChange = {
                            appendHttpProxy.value = it
                        },
                    )
                    val bypassLanEntries = stringArrayResource(R.array.bypass_lan_entries).map { it }
                    val bypassLanValues = stringArrayResource(R.array.bypass_lan_values).map { it }
                    // LAN bypass is editable only in VPN mode. In proxy-only mode the stored
                    // choice stays visible but greyed.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_vpn_bypass_lan),
                        entries = bypassLanEntries,
                        entryValues = bypassLanValues,
                        value = vpnBypassLan.value,
                        onValueChange = {
                            vpnBypassLan.value = it
                        },
                        enabled = isVpn,
                    )
                    val interfaceAddrEntries = stringArrayResource(R.array.interface_address_entries).map { it }
                    val interfaceAddrValues = stringArrayResource(R.array.interface_address_values).map { it }
                    // The interface address list follows the same rule: enabled only while isVpn
                    // is true.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_vpn_interface_address),
                        entries = interfaceAddrEntries,
                        entryValues = interfaceAddrValues,
                        value = vpnInterfaceAddress.value,
                        onValueChange = {
                            vpnInterfaceAddress.value = it
                        },
                        enabled = isVpn,
                    )
                    // MTU is number input and is editable only in VPN mode. The text is stored
                    // unparsed.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_vpn_mtu),
                        value = vpnMtu.value,
                        onValueChange = {
                            vpnMtu.value = it
                        },
                        enabled = isVpn,
                        isNumberInput = true
                    )
                    // Turning the HEV tunnel on also turns the local proxy on
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_use_hev_tunnel),
                        summary = stringResource(R.string.summary_pref_use_hev_tunnel),
                        checked = useHevTun.value,
                        enabled = isVpn,
                        onCheckedChange = {
                            useHevTun.value = it
                            if (it && !enableLocalProxy.value) {
                                // Only the off-to-on change is mirrored. Turning the HEV tunnel
                                // off leaves the local proxy as it was.
                                enableLocalProxy.value = true
                                // The flag is written to localProxyPrefs, the ANG_CONFIG file that
                                // the local proxy switch reads, not to prefs. The next visit
                                // therefore shows the proxy as on.
                                localProxyPrefs.edit().putBoolean("pref_enable_local_proxy", true).apply()
                            }
                        },
                    )
                    val hevLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel_entries).map { it }
                    val hevLogValues = stringArrayResource(R.array.hev_tunnel_loglevel_values).map { it }
                    // For example, in VPN mode with the HEV tunnel on, this list is editable.
                    // Switching the mode to proxy-only makes hevTunEnabled false and greys it,
                    // whatever useHevTun holds.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_hev_tunnel_loglevel),
                        entries = hevLogEntries,
                        entryValues = hevLogValues,
                        value = hevTunLogLevel.value,
                        onValueChange = {
                            hevTunLogLevel.value = it
                        },
                        enabled = hevTunEnabled,
                    )
                    // The timeout follows the same hevTunEnabled rule as the log level above and
                    // is number input.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_hev_tunnel_rw_timeout),
                        value = hevTunRwTimeout.value,
                        onValueChange = {
                            hevTunRwTimeout.value = it
                        },
                        enabled = hevTunEnabled,
                        isNumberInput = true
                    )
                }

                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_core_settings),
                    expanded = coreSettingsExpanded.value,
                    onExpandedChange = { coreSettingsExpanded.value = it }
                )
                if (coreSettingsExpanded.value) {
                    // Sniffing has no enabled condition and its handler only assigns the state.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_sniffing_enabled),
                        summary = stringResource(R.string.summary_pref_sniffing_enabled),
                        checked = sniffingEnabled.value,
                        onCheckedChange = {
                            sniffingEnabled.value = it
                        },
                    )
                    // Route-only is likewise never disabled on this screen.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_route_only_enabled),
                        summary = stringResource(R.string.summary_pref_route_only_enabled),
                        checked = routeOnlyEnabled.value,
                        onCheckedChange = {
                            routeOnlyEnabled.value = it
                        },
                    )
                    // Turning the local proxy off also turns off the appended HTTP proxy
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_enable_local_proxy),
                        summary = stringResource(R.string.summary_pref_enable_local_proxy),
                        checked = enableLocalProxy.value,
                        enabled = !localProxyForced,
                        onCheckedChange = {
                            if (!localProxyForced) {
                                // The guard repeats the switch's enabled state, so a change in
                                // proxy-only mode is ignored and the stored choice is kept for
                                // when VPN mode returns.
                                enableLocalProxy.value = it
                                // Written to the ANG_CONFIG file under the same key the initial
                                // read uses, so the choice survives leaving the screen.
                                localProxyPrefs.edit().putBoolean("pref_enable_local_proxy", it).apply()
                                // Example: with the local proxy and the appended HTTP proxy both
                                // on, switching the proxy off sets enableLocalProxy false and then
                                // appendHttpProxy false. If append was already off, only the proxy
                                // flag changes.
                                if (!it && appendHttpProxy.value) {
                                    // Turning the local proxy back on does not restore the
                                    // appended HTTP proxy. It stays off until set again.
                                    appendHttpProxy.value = false
                                }
                            }
                        },
                    )
                    // Proxy sharing is greyed whenever no local proxy is in effect, i.e. in VPN
                    // mode with the local proxy switch off.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_proxy_sharing_enabled),
                        summary = stringResource(R.string.summary_pref_proxy_sharing_enabled),
                        checked = proxySharing.value,
                        enabled = effectiveLocalProxy,
                        onCheckedChange = {
                            proxySharing.value = it
                        },
                    )
                    // Dynamic SOCKS port is gated the same way. Its value also decides whether the
                    // fixed port field below is editable.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_dynamic_socks_port),
                        summary = stringResource(R.string.summary_pref_dynamic_socks_port),
                        checked = dynamicSocksPort.value,
                        enabled = effectiveLocalProxy,
                        onCheckedChange = {
                            dynamicSocksPort.value = it
                        },
                    )
                    // A fixed port can be typed only when a local proxy is in effect and the
                    // dynamic port switch is off.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_socks_port),
                        value = socksPort.value,
                        onValueChange = {
                            socksPort.value = it
                        },
                        enabled = effectiveLocalProxy && !dynamicSocksPort.value,
                        isNumberInput = true
                    )
                    // Username and password are editable whenever effectiveLocalProxy is true,
                    // whatever the dynamic port setting is.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_socks_username),
                        value = socksUsername.value,
                        onValueChange = {
                            socksUsername.value = it
                        },
                        enabled = effectiveLocalProxy,
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_socks_password),
                        value = socksPassword.value,
                        onValueChange = {
                            socksPassword.value = it
                        },
                        enabled = effectiveLocalProxy,
                        isPasswordInput = true
                    )
                    // UDP for SOCKS follows the same effectiveLocalProxy rule.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_socks_enable_udp),
                        summary = stringResource(R.string.summary_pref_socks_enable_udp),
                        checked = socksEnableUdp.value,
                        enabled = effectiveLocalProxy,
                        onCheckedChange = {
                            socksEnableUdp.value = it
                        },
                    )
                    // The three DNS text fields in this group have no enabled condition and store
                    // the text exactly as typed.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_remote_dns),
                        value = remoteDns.value,
                        onValueChange = {
                            remoteDns.value = it
                        },
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_domestic_dns),
                        value = domesticDns.value,
                        onValueChange = {
                            domesticDns.value = it
                        },
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_dns_hosts),
                        value = dnsHosts.value,
                        onValueChange = {
                            dnsHosts.value = it
                        },
                    )
                    // The handler writes pref_core_loglevel itself with apply, into the PREFS_KEY
                    // file the initial read uses.
                    SettingsListItem(
                        title = stringResource(R.string.title_core_loglevel),
                        entries = coreLogLevelEntries,
                        entryValues = coreLogLevelValues,
                        value = coreLogLevel.value,
                        onValueChange = {
                            coreLogLevel.value = it
                            prefs.edit().putString("pref_core_loglevel", it).apply()
                        },
                    )
                    val outboundResolveEntries = stringArrayResource(R.array.outbound_resolve_entries).map { it }
                    val outboundResolveValues = stringArrayResource(R.array.outbound_resolve_values).map { it }
                    // The outbound resolve method changes only through its state object. There is
                    // no direct prefs write here.
                    SettingsListItem(
                        title = stringResource(R.string.title_outbound_domain_resolve_method),
                        entries = outboundResolveEntries,
                        entryValues = outboundResolveValues,
                        value = outboundResolveMethod.value,
                        onValueChange = {
                            outboundResolveMethod.value = it
                        },
                    )
                }

                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_mux_settings),
                    expanded = muxSettingsExpanded.value,
                    onExpandedChange = { muxSettingsExpanded.value = it }
                )
                if (muxSettingsExpanded.value) {
                    // Text that is not a whole number, such as an empty field, falls back to 16,
                    // the same value as the stored default. For example, "-1" gives -1 and greys
                    // out the QUIC list below, while "" gives 16 and keeps it editable.
                    val muxXudpConcurrencyInt = muxXudpConcurrency.value.toIntOrNull() ?: 16
                    // Turning mux off greys the three items below but keeps their stored values.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_mux_enabled),
                        summary = stringResource(R.string.summary_pref_mux_enabled),
                        checked = mux.value,
                        onCheckedChange = {
                            mux.value = it
                        },
                    )
                    // Mux concurrency is editable only while mux is on. The text is never parsed
                    // here, so any number is accepted.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_mux_concurrency),
                        value = muxConcurrency.value,
                        onValueChange = {
                            muxConcurrency.value = it
                        },
                        enabled = mux.value,
                        isNumberInput = true
                    )
                    // Edits here also change muxXudpConcurrencyInt on the next recomposition,
                    // which can enable or disable the QUIC list below.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_mux_xudp_concurrency),
                        value = muxXudpConcurrency.value,
                        onValueChange = {
                            muxXudpConcurrency.value = it
                        },
                        enabled = mux.value,
                        isNumberInput = true
                    )
                    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).map { it }
                    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_values).map { it }
                    // Editable only when mux is on and the XUDP concurrency parsed above is zero
                    // or more. A negative concurrency keeps the stored choice but greys it out.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_mux_xudp_quic),
                        entries = xudpQuicEntries,
                        entryValues = xudpQuicValues,
                        value = muxXudpQuic.value,
                        onValueChange = {
                            muxXudpQuic.value = it
                        },
                        enabled = mux.value && muxXudpConcurrencyInt >= 0,
                    )
                }

                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_fragment_settings),
                    expanded = fragmentSettingsExpanded.value,
                    onExpandedChange = { fragmentSettingsExpanded.value = it }
                )
                if (fragmentSettingsExpanded.value) {
                    // The fragment switch has no summary and no enabled condition. It gates the
                    // four items that follow.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_fragment_enabled),
                        checked = fragment.value,
                        onCheckedChange = {
                            fragment.value = it
                        },
                    )
                    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets_entries).map { it }
                    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets_values).map { it }
                    // Fragment packets can be chosen only while fragment is on and is compared
                    // against fragment_packets_values.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_fragment_packets),
                        entries = fragmentPacketsEntries,
                        entryValues = fragmentPacketsValues,
                        value = fragmentPackets.value,
                        onValueChange = {
                            fragmentPackets.value = it
                        },
                        enabled = fragment.value,
                    )
                    // Length and interval are plain text fields gated by fragment. They keep their
                    // range text when fragment is turned off.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_fragment_length),
                        value = fragmentLength.value,
                        onValueChange = {
                            fragmentLength.value = it
                        },
                        enabled = fragment.value,
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_fragment_interval),
                        value = fragmentInterval.value,
                        onValueChange = {
                            fragmentInterval.value = it
                        },
                        enabled = fragment.value,
                    )
                    // Max split is the only fragment field with number input.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_fragment_maxsplit),
                        value = fragmentMaxSplit.value,
                        onValueChange = {
                            fragmentMaxSplit.value = it
                        },
                        enabled = fragment.value,
                        isNumberInput = true
                    )
                }

                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_observatory_settings),
                    expanded = observatorySettingsExpanded.value,
                    onExpandedChange = { observatorySettingsExpanded.value = it }
                )
                // The observatory group has no enabled conditions. Its fields are limited only by
                // the validators.
                if (observatorySettingsExpanded.value) {
                    // Only values accepted by the view model's validation are stored
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_observatory_least_ping_interval),
                        value = observatoryLeastPingInterval.value,
                        onValueChange = {
                            val validated = viewModel.validateObservatoryDuration(it)
                            if (validated != null) {
                                // The validator's return value is stored, not the raw input, so
                                // the two may differ.
                                observatoryLeastPingInterval.value = validated
                            }
                        },
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_observatory_least_load_interval),
                        value = observatoryLeastLoadInterval.value,
                        onValueChange = {
                            val validated = viewModel.validateObservatoryDuration(it)
                            if (validated != null) {
                                // When validateObservatoryDuration returns null, nothing is
                                // assigned, so the state keeps its last accepted value.
                                observatoryLeastLoadInterval.value = validated
                            }
                        },
                    )
                    val methodEntries = stringArrayResource(R.array.observatory_least_load_method_entries).map { it }
                    val methodValues = stringArrayResource(R.array.observatory_least_load_method_values).map { it }
                    // The least-load method is the one observatory item without a validator. Any
                    // listed value is stored directly.
                    SettingsListItem(
                        title = stringResource(R.string.title_pref_observatory_least_load_method),
                        entries = methodEntries,
                        entryValues = methodValues,
                        value = observatoryLeastLoadMethod.value,
                        onValueChange = {
                            observatoryLeastLoadMethod.value = it
                        },
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_observatory_least_load_sampling),
                        value = observatoryLeastLoadSampling.value,
                        onValueChange = {
                            val validated = viewModel.validateObservatorySampling(it)
                            if (validated != null) {
                                // Sampling has its own validator. The three duration fields share
                                // validateObservatoryDuration.
                                observatoryLeastLoadSampling.value = validated
                            }
                        },
                        isNumberInput = true
                    )
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_observatory_least_load_timeout),
                        value = observatoryLeastLoadTimeout.value,
                        onValueChange = {
                            val validated = viewModel.validateObservatoryDuration(it)
                            if (validated != null) {
                                // The timeout uses the same duration validator as the two interval
                                // fields, and a null result again leaves the state unchanged.
                                observatoryLeastLoadTimeout.value = validated
                            }
                        },
                    )
                }

                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_advanced),
                    expanded = advancedSettingsExpanded.value,
                    onExpandedChange = { advancedSettingsExpanded.value = it }
                )
                if (advancedSettingsExpanded.value) {
                    // This boot flag is never disabled and its handler only assigns the state.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_pref_is_booted),
                        summary = stringResource(R.string.summary_pref_is_booted),
                        checked = isBooted.value,
                        onCheckedChange = {
                            isBooted.value = it
                        },
                    )
                    // Shown only in VPN mode, so the item leaves the list instead of being greyed
                    // out.
                    if (systemVpnSettingsAvailable.value) {
                        // onClick is given onSystemVpnSettingsClicked directly. The derived value
                        // is read inside this if, so only this block recomposes when it flips.
                        SettingsMenuItem(
                            title = stringResource(R.string.title_system_vpn_settings),
                            onClick = onSystemVpnSettingsClicked,
                            subTitle = stringResource(R.string.summary_system_vpn_settings),
                        )
                    }
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_delay_test_url),
                        value = delayTestUrl.value,
                        onValueChange = {
                            delayTestUrl.value = it
                        },
                    )
                    // Real ping concurrency uses number input, but the text is stored without
                    // parsing.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_real_ping_concurrency),
                        value = realPingConcurrency.value,
                        onValueChange = {
                            realPingConcurrency.value = it
                        },
                        isNumberInput = true
                    )
                    // The IP API URL is plain text with no validation on this screen.
                    SettingsEditItem(
                        title = stringResource(R.string.title_pref_ip_api_url),
                        value = ipApiUrl.value,
                        onValueChange = {
                            ipApiUrl.value = it
                        },
                    )
                }

                CollapsiblePreferenceGroupHeader(
                    title = stringResource(R.string.title_mode_settings),
                    expanded = modeSettingsExpanded.value,
                    onExpandedChange = { modeSettingsExpanded.value = it }
                )
                if (modeSettingsExpanded.value) {
                    // Changing the mode recomputes isVpn and the flags derived from it on the next
                    // recomposition. The VPN-only options then lock or unlock at once.
                    SettingsListItem(
                        title = stringResource(R.string.title_mode),
                        entries = modeEntries,
                        entryValues = modeValues,
                        value = mode.value,
                        onValueChange = {
                            mode.value = it
                            prefs.edit().putString("pref_mode", it).apply()
                        },
                    )
                    // The help item is always shown while the mode group is open and forwards
                    // onModeHelpClicked unchanged.
                    SettingsMenuItem(
                        title = stringResource(R.string.title_mode_help),
                        onClick = onModeHelpClicked,
                    )
                    // This handler does not assign checked directly. onRootModeToggled decides
                    // whether the state changes now or after the root request.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_root_mode_enabled),
                        summary = stringResource(R.string.summary_root_mode_enabled),
                        checked = enableRootMode.value,
                        onCheckedChange = { checked -> onRootModeToggled(checked) },
                    )
                    // LAN sharing uses its own toggle function and the same deferred-on rule,
                    // independent of the root mode switch above.
                    SettingsSwitchItem(
                        title = stringResource(R.string.title_root_lan_sharing),
                        summary = stringResource(R.string.summary_root_lan_sharing),
                        checked = lanSharing.value,
                        onCheckedChange = { checked -> onLanSharingToggled(checked) },
                    )
                }

                // This leaves 24 dp of room below the last item before the navigation bar spacer.
                Spacer(modifier = Modifier.height(24.dp))
                // The spacer sits inside the scrolling column after the 24 dp Spacer, so it
                // scrolls with the content.
                NavigationBarsSpacer()
            }
        }
}
