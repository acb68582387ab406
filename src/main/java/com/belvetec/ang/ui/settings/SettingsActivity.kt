/*
 * Shows the app's settings as one scrolling Compose screen, grouped into collapsible sections for
 * UI, VPN, core, mux, fragment, observatory, advanced and mode options. Most values are state
 * holders obtained from MmkvManager by preference key and default; items read them through .value,
 * and their callbacks write back by assigning .value. Flags derived from the mode and tunnel
 * choices decide which items are enabled or shown. Changing the language, the night mode or the
 * dynamic color recreates the activity. The activity at the end supplies the view model and the
 * navigation callbacks to the screen.
 */
package com.belvetec.ang.ui.settings

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cached
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.WorkManager
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.handler.FreepnetUrls
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.ui.base.BaseComponentActivity
import com.belvetec.ang.ui.compose.ThemeManager
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.delay

/**
 * Builds the whole settings UI from one view model and three callbacks; the opt-in covers the
 * experimental Material 3 TopAppBar. Every preference holder is created at the top of the
 * function, so the derived flags below are recomputed on each recomposition and cross-group rules
 * stay in step. One example is HevTun turning off local DNS, and another is mode choosing which
 * items the mode group shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBackClick: () -> Unit,
    onModeHelpClicked: () -> Unit,
    onSystemVpnSettingsClicked: () -> Unit
) {
    // Shared by both focus effects: the one at screen open scrolls it to the top, and the one in
    // the PROXY block scrolls it to the bottom.
    val scrollState = rememberScrollState()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // spinner in the top bar follows the view model's loading flag only while the screen is
    // visible.
    val isLoading = viewModel.isLoading().collectAsStateWithLifecycle()
    // Decides whether the advanced group lists the system VPN settings entry.
    val systemVpnSettingsAvailable = viewModel.systemVpnSettingsAvailable.collectAsStateWithLifecycle()
    
    // Section expansion states
    val uiSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    // rememberSaveable keeps these flags in saved instance state, so which groups are open
    // survives the recreate() calls made by the language, night-mode and dynamic-color items. The
    // mux, fragment and observatory groups start collapsed.
    val vpnSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val coreSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val muxSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val fragmentSettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val observatorySettingsExpanded = rememberSaveable { mutableStateOf(false) }
    val advancedSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    val modeSettingsExpanded = rememberSaveable { mutableStateOf(true) }
    
    // UI Settings
    val localDns = MmkvManager.rememberMmkvBool("pref_local_dns_enabled", false)
    // Each holder is built from a preference key and a default and is then read and written only
    // through .value in the items below.
    val ruDirect = MmkvManager.rememberMmkvBool("freepnet_ru_direct", true)
    val fakeDns = MmkvManager.rememberMmkvBool("pref_fake_dns_enabled", false)
    val appendHttpProxy = MmkvManager.rememberMmkvBool("pref_append_http_proxy", false)
    val vpnDns = MmkvManager.rememberMmkvString("pref_vpn_dns", "")
    val vpnBypassLan = MmkvManager.rememberMmkvString("pref_vpn_bypass_lan", "1")
    val vpnInterfaceAddress = MmkvManager.rememberMmkvString("pref_vpn_interface_address_config_index", "0")
    val vpnMtu = MmkvManager.rememberMmkvString("pref_vpn_mtu", "")
    
    // Mux Settings
    val mux = MmkvManager.rememberMmkvBool("pref_mux_enabled", false)
    val muxConcurrency = MmkvManager.rememberMmkvString("pref_mux_concurrency", "8")
    val muxXudpConcurrency = MmkvManager.rememberMmkvString("pref_mux_xudp_concurrency", "8")
    val muxXudpQuic = MmkvManager.rememberMmkvString("pref_mux_xudp_quic", "reject")
    
    // Fragment Settings
    val fragment = MmkvManager.rememberMmkvBool("pref_fragment_enabled", false)
    val fragmentPackets = MmkvManager.rememberMmkvString("pref_fragment_packets", "tlshello")
    val fragmentLength = MmkvManager.rememberMmkvString("pref_fragment_length", "50-100")
    val fragmentInterval = MmkvManager.rememberMmkvString("pref_fragment_interval", "10-20")
    val fragmentMaxSplit = MmkvManager.rememberMmkvString("pref_fragment_maxsplit", "10")
    
    // Observatory Settings
    val observatoryLeastPingInterval = MmkvManager.rememberMmkvString("pref_observatory_least_ping_interval", "3m")
    val observatoryLeastLoadInterval = MmkvManager.rememberMmkvString("pref_observatory_least_load_interval", "5m")
    val observatoryLeastLoadMethod = MmkvManager.rememberMmkvString("pref_observatory_least_load_method", "HEAD")
    val observatoryLeastLoadSampling = MmkvManager.rememberMmkvString("pref_observatory_least_load_sampling", "2")
    val observatoryLeastLoadTimeout = MmkvManager.rememberMmkvString("pref_observatory_least_load_timeout", "30s")
    
    // The code branches only on "VPN" and "PROXY"; with any other stored mode, the mode group
    // shows only the mode spinner.
    val mode = MmkvManager.rememberMmkvString("pref_mode", "VPN")
    val enableRootMode = MmkvManager.rememberMmkvBool("pref_root_mode_enabled", false)
    val lanSharing = MmkvManager.rememberMmkvBool("pref_root_lan_sharing", false)
    val hevTunLogLevel = MmkvManager.rememberMmkvString("pref_hev_tunnel_loglevel", "warn")
    val hevTunRwTimeout = MmkvManager.rememberMmkvString("pref_hev_tunnel_rw_timeout_v2", "")
    val useHevTun = MmkvManager.rememberMmkvBool("pref_use_hev_tunnel_v2", true)
    val enableLocalProxy = MmkvManager.rememberMmkvBool("pref_enable_local_proxy", true)
    val socksPort = MmkvManager.rememberMmkvString("pref_socks_port", "")
    val dynamicSocksPort = MmkvManager.rememberMmkvBool("pref_dynamic_socks_port", false)
    val socksUsername = MmkvManager.rememberMmkvString("pref_socks_username", "")
    val socksPassword = MmkvManager.rememberMmkvString("pref_socks_password", "")
    val socksEnableUdp = MmkvManager.rememberMmkvBool("pref_socks_enable_udp", true)
    val proxySharing = MmkvManager.rememberMmkvBool("pref_proxy_sharing_enabled", false)
    val speedEnabled = MmkvManager.rememberMmkvBool("pref_speed_enabled", false)
    val doubleColumnDisplay = MmkvManager.rememberMmkvBool("pref_double_column_display", false)
    
    // Language is read straight from settings into plain remembered state rather than through a
    // holder. Its spinner writes the setting itself and then recreates the activity, and the
    // recreated screen reads the new value here.
    val language = remember {
        mutableStateOf(MmkvManager.decodeSettingsString("pref_language", "auto") ?: "auto")
    }
    val uiModeNight = MmkvManager.rememberMmkvString("pref_ui_mode_night", "0")
    val dynamicColor = MmkvManager.rememberMmkvBool("pref_dynamic_color", false)
    val ipv6Enabled = MmkvManager.rememberMmkvBool("pref_ipv6_enabled", false)
    val preferIpv6 = MmkvManager.rememberMmkvBool("pref_prefer_ipv6", false)
    val sniffingEnabled = MmkvManager.rememberMmkvBool("pref_sniffing_enabled", true)
    val routeOnlyEnabled = MmkvManager.rememberMmkvBool("pref_route_only_enabled", false)
    val remoteDns = MmkvManager.rememberMmkvString("pref_remote_dns", "")
    val domesticDns = MmkvManager.rememberMmkvString("pref_domestic_dns", "")
    val dnsHosts = MmkvManager.rememberMmkvString("pref_dns_hosts", "")
    val coreLogLevel = MmkvManager.rememberMmkvString("pref_core_loglevel", "warning")
    val outboundResolveMethod = MmkvManager.rememberMmkvString("pref_outbound_domain_resolve_method", "1")
    val isBooted = MmkvManager.rememberMmkvBool("pref_is_booted", false)
    val delayTestUrl = MmkvManager.rememberMmkvString("pref_delay_test_url", "")
    val realPingConcurrency = MmkvManager.rememberMmkvString("pref_real_ping_concurrency", "16")
    val ipApiUrl = MmkvManager.rememberMmkvString("pref_ip_api_url", "")

    // Derived states
    val isVpn = mode.value == "VPN"
    // True only in VPN mode with the HevTun flag set. For example, mode "PROXY" with the flag
    // stored true gives false, which disables the HevTun log level and timeout and re-enables the
    // local DNS switch.
    val hevTunActive = isVpn && useHevTun.value
    // Local proxy is forced on when HevTun is used in VPN mode
    val effectiveEnableLocalProxy = enableLocalProxy.value || hevTunActive
    // Falls back to 8 when the stored text is empty or not a number. It only gates the XUDP QUIC
    // spinner, while the slider parses the value again on its own.
    val muxXudpConcurrencyInt = muxXudpConcurrency.value.toIntOrNull() ?: 8
    // Build.VERSION_CODES.S is API 31; below it, the dynamic color switch is not shown.
    val dynamicColorSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // The key is constant for a device, so this runs once when the screen enters composition. On
    // older devices it clears a stored true flag and tells ThemeManager, so the theme is not left
    // asking for a palette the platform lacks.
    LaunchedEffect(dynamicColorSupported) {
        if (!dynamicColorSupported && dynamicColor.value) {
            dynamicColor.value = false
            ThemeManager.setDynamicColorEnabled(false)
        }
    }

    // Pre-load all string resources used inside lambdas to avoid @Composable invocation errors
    val languageEntries = stringArrayResource(R.array.language_select).toList()
    val languageValues = stringArrayResource(R.array.language_select_value).toList()
    val uiModeNightEntries = stringArrayResource(R.array.ui_mode_night).toList()
    val uiModeNightValues = stringArrayResource(R.array.ui_mode_night_value).toList()
    val bypassLanEntries = stringArrayResource(R.array.vpn_bypass_lan).toList()
    val bypassLanValues = stringArrayResource(R.array.vpn_bypass_lan_value).toList()
    val interfaceAddrEntries = stringArrayResource(R.array.vpn_interface_address).toList()
    val interfaceAddrValues = stringArrayResource(R.array.vpn_interface_address_value).toList()
    // For the HevTun log level, core log level, fragment packets and least-load method, entries
    // and values come from the same array, so the stored value is the text the user sees.
    val hevLogEntries = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val hevLogValues = stringArrayResource(R.array.hev_tunnel_loglevel).toList()
    val coreLogLevelEntries = stringArrayResource(R.array.core_loglevel).toList()
    val coreLogLevelValues = stringArrayResource(R.array.core_loglevel).toList()
    val outboundResolveEntries = stringArrayResource(R.array.outbound_domain_resolve_method).toList()
    val outboundResolveValues = stringArrayResource(R.array.outbound_domain_resolve_method_value).toList()
    val xudpQuicEntries = stringArrayResource(R.array.mux_xudp_quic_entries).toList()
    val xudpQuicValues = stringArrayResource(R.array.mux_xudp_quic_value).toList()
    val fragmentPacketsEntries = stringArrayResource(R.array.fragment_packets).toList()
    val fragmentPacketsValues = stringArrayResource(R.array.fragment_packets).toList()
    val observatoryLeastLoadMethodEntries = stringArrayResource(R.array.observatory_least_load_method).toList()
    val observatoryLeastLoadMethodValues = stringArrayResource(R.array.observatory_least_load_method).toList()
    val modeEntries = stringArrayResource(R.array.mode_entries).toList()
    val modeValues = stringArrayResource(R.array.mode_value).toList()

    // With contentWindowInsets set to zero, the padding values given to the content carry only the
    // top bar's space, not system bar insets.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The back arrow's accessibility label is the platform's cancel string.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(android.R.string.cancel))
                    }
                },
                actions = {
                    if (isLoading.value) {
                        // Appears only while isLoading is true, sized and tinted to sit among the
                        // top bar actions.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(24.dp)
                                .padding(end = 8.dp),
                            color = LocalContentColor.current,
                            strokeWidth = 2.dp
                        )
                    }
                }
            )
        },
        contentWindowInsets = WindowInsets(0,0,0,0),
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
                .padding(8.dp)
        ) {
            // Used by the recreate calls, the WorkManager query and the per-app proxy intent
            // below.
            val context = LocalContext.current

            // ==================== UI Settings Group ====================
            val focusRequester = remember { FocusRequester() }
            
            // Runs once when the screen opens, not when a group expands or collapses. It focuses
            // the double-column switch and scrolls to it at the top. A maxValue of 0 means the
            // content fits and there is nothing to scroll.
            LaunchedEffect(Unit) {
                if (scrollState.maxValue > 0) {
                    // Small delay to allow animations to settle
                    delay(100)
                    // If requestFocus throws, the scroll to the top is skipped as well, since both
                    // run inside the same try.
                    try {
                        focusRequester.requestFocus()
                        scrollState.animateScrollTo(0)
                    } catch (e: Exception) {
                        // Ignore if focusRequester is not yet attached
                    }
                }
            }
            
            // The expanded flag and its setter are passed in, so the group's open state lives in
            // the saveable flags above rather than inside the group.
            SettingsGroup(
                title = stringResource(R.string.settings_group_ui),
                expanded = uiSettingsExpanded.value,
                onExpandChange = { uiSettingsExpanded.value = it },
                icon = Icons.Default.Palette
            ) {
                // This switch is the focus target of the scroll-to-top effect above.
                SwitchSettingItem(
                    title = stringResource(R.string.title_double_column_display),
                    subtitle = stringResource(R.string.summary_double_column_display),
                    checked = doubleColumnDisplay.value,
                    onCheckedChange = { doubleColumnDisplay.value = it },
                    modifier = Modifier.focusRequester(focusRequester)
                )

                // The handler compares the new choice with the stored one, so picking the current
                // language does not recreate the activity. On a change, the order is store, update
                // state, then recreate.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_language),
                    entries = languageEntries,
                    values = languageValues,
                    selectedValue = language.value,
                    onValueChange = {
                        val oldLang = MmkvManager.decodeSettingsString("pref_language", "auto")
                        if (oldLang != it) {
                            // Stored before recreate() so the new activity instance reads the new
                            // language.
                            MmkvManager.encodeSettings("pref_language", it)
                            language.value = it
                            try {
                                // LocalContext may be a wrapper rather than the activity; then
                                // nothing is recreated and the new language shows only after the
                                // screen is reopened.
                                if (context is Activity) {
                                    context.recreate()
                                }
                            } catch (e: Exception) {
                                // Ignore failures while recreating the activity
                            }
                        }
                    }
                )

                // Every selection stores the value and recreates the activity; the safe cast skips
                // recreation when the context is not an Activity.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_ui_mode_night),
                    entries = uiModeNightEntries,
                    values = uiModeNightValues,
                    selectedValue = uiModeNight.value,
                    onValueChange = {
                        MmkvManager.encodeSettings("pref_ui_mode_night", it)
                        uiModeNight.value = it
                        (context as? Activity)?.recreate()
                    }
                )

                // Only shown on API 31 and above; the effect above keeps the flag false elsewhere.
                if (dynamicColorSupported) {
                    SwitchSettingItem(
                        title = stringResource(R.string.title_dynamic_color),
                        subtitle = stringResource(R.string.summary_dynamic_color),
                        checked = dynamicColor.value,
                        onCheckedChange = {
                            dynamicColor.value = it
                            ThemeManager.setDynamicColorEnabled(it)
                            // Recreate to apply the new palette
                            if (context is Activity) {
                                // The flag is set in both the holder and ThemeManager before the
                                // recreate, so the new instance starts with the chosen palette.
                                context.recreate()
                            }
                        }
                    )
                }

                // Disabled while HevTun is active, but its stored value is kept and is shown again
                // once HevTun is off.
                SwitchSettingItem(
                    title = stringResource(R.string.title_local_dns_enable),
                    checked = localDns.value,
                    onCheckedChange = { localDns.value = it },
                    enabled = !hevTunActive
                )

                // Its title is a literal string, not a resource, so it is not translated.
                SwitchSettingItem(
                    title = "RU direct (Examplenet)",
                    checked = ruDirect.value,
                    onCheckedChange = { ruDirect.value = it }
                )

                SwitchSettingItem(
                    title = stringResource(R.string.title_pref_use_fake_dns),
                    checked = fakeDns.value,
                    onCheckedChange = { fakeDns.value = it }
                )

                SwitchSettingItem(
                    title = stringResource(R.string.title_pref_append_http_proxy),
                    subtitle = stringResource(R.string.summary_pref_append_http_proxy),
                    checked = appendHttpProxy.value,
                    onCheckedChange = { appendHttpProxy.value = it }
                )
                
                // Writes only the holder; unlike the theme items, it does not recreate the
                // activity.
                SwitchSettingItem(
                    title = stringResource(R.string.title_speed_enable),
                    checked = speedEnabled.value,
                        onCheckedChange = {
                        speedEnabled.value = it
                    }
                )
            }

            // ==================== VPN Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_vpn),
                expanded = vpnSettingsExpanded.value,
                onExpandChange = { vpnSettingsExpanded.value = it },
                icon = Icons.Default.VpnKey
            ) {
                // Both DNS and MTU are free text and are stored exactly as typed; the placeholders
                // are only hints.
                TextSettingItem(
                    title = stringResource(R.string.title_vpn_dns),
                    value = vpnDns.value,
                    onValueChange = { vpnDns.value = it },
                    placeholder = "1.1.1.1"
                )

                // Stores the value from the matching index of the values array, not the entry
                // text.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_vpn_bypass_lan),
                    entries = bypassLanEntries,
                    values = bypassLanValues,
                    selectedValue = vpnBypassLan.value,
                    onValueChange = { vpnBypassLan.value = it }
                )

                SpinnerSettingItem(
                    title = stringResource(R.string.title_vpn_interface_address),
                    entries = interfaceAddrEntries,
                    values = interfaceAddrValues,
                    selectedValue = vpnInterfaceAddress.value,
                    onValueChange = { vpnInterfaceAddress.value = it }
                )

                // An empty MTU is a valid stored value; this screen does no numeric check on it.
                TextSettingItem(
                    title = stringResource(R.string.title_vpn_mtu),
                    value = vpnMtu.value,
                    onValueChange = { vpnMtu.value = it },
                    placeholder = "1500"
                )

                // Shows the derived hevTunActive rather than the stored flag, so in PROXY mode it
                // reads off and is disabled even when the flag is stored true. Toggling in VPN
                // mode writes the stored flag.
                SwitchSettingItem(
                    title = stringResource(R.string.title_enable_hev_tunnel),
                    subtitle = stringResource(R.string.summary_enable_hev_tunnel),
                    checked = hevTunActive,
                    onCheckedChange = { useHevTun.value = it },
                    enabled = isVpn
                )

                if (!hevTunActive) {
                    // In this branch hevTunActive is false, so checked reflects the stored
                    // preference and the switch is always enabled.
                    SwitchSettingItem(
                        title = "Enable local SOCKS proxy",
                        subtitle = "Start MixedPort SOCKS listener in VPN mode (also in Standard VPN)",
                        checked = effectiveEnableLocalProxy,
                        onCheckedChange = { enableLocalProxy.value = it },
                        enabled = !hevTunActive // Forced ON when HevTun enabled
                    )
                } else {
                    // Replaces the local proxy switch while HevTun is active; the stored local
                    // proxy flag is left unchanged.
                    Text(
                        text = "HevTun needs local proxy ⇒ Enable local SOCKS proxy is forced ON",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // If the user previously saved HevTun-only values (like warn) and then disables HevTun,
                // show guidance so these fields don't look "ignored".
                val hevWarnInStandardVpn = !hevTunActive && hevTunLogLevel.value == "warn"
                // For example, VPN mode with HevTun off and a stored level of "warn" shows the
                // note; with HevTun on, or with any other level, it is hidden.
                if (hevWarnInStandardVpn) {
                    Text(
                        text = "Note: 'warn' log level is used only for HevTun (libhev-socks5-tunnel). Standard VPN ignores it – set e.g. info/none to match Standard VPN.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // Editable only while HevTun is active; in other states, the stored level is still
                // shown.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_hev_tunnel_loglevel),
                    entries = hevLogEntries,
                    values = hevLogValues,
                    selectedValue = hevTunLogLevel.value,
                    onValueChange = { hevTunLogLevel.value = it },
                    enabled = hevTunActive
                )

                // Stored as typed text; the placeholder only hints at a value in milliseconds.
                TextSettingItem(
                    title = stringResource(R.string.title_hev_tunnel_rw_timeout),
                    value = hevTunRwTimeout.value,
                    onValueChange = { hevTunRwTimeout.value = it },
                    placeholder = "60000",
                    enabled = hevTunActive
                )
            }

            // ==================== Core Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_core),
                expanded = coreSettingsExpanded.value,
                onExpandChange = { coreSettingsExpanded.value = it },
                icon = Icons.Default.Memory
            ) {
                // Sniffing and route-only are plain stored toggles with no dependencies on other
                // items in this screen.
                SwitchSettingItem(
                    title = stringResource(R.string.title_pref_sniffing_enabled),
                    checked = sniffingEnabled.value,
                    onCheckedChange = { sniffingEnabled.value = it }
                )

                SwitchSettingItem(
                    title = stringResource(R.string.title_pref_route_only_enabled),
                    checked = routeOnlyEnabled.value,
                    onCheckedChange = { routeOnlyEnabled.value = it }
                )

                // Bound to the same holder as the auto-update switch in the advanced group, so
                // toggling either one updates both.
                SwitchSettingItem(
                    title = "Ежедневное обновление сервера",
                    subtitle = "Обновлять список серверов один раз в 24 часа",
                    checked = isBooted.value,
                    onCheckedChange = { isBooted.value = it }
                )

                // Show current WorkManager schedule as text only (no extra controls).
                // The tagged work list is fetched with get() while composing and is not observed,
                // so the schedule text only changes when this group recomposes.
                val workInfos = WorkManager.getInstance(context)
                    .getWorkInfosByTag(AppConfig.TASK_UPDATE_ALL_SUBSCRIPTIONS)
                    .get()
                // True when at least one work item with the update tag is waiting in ENQUEUED;
                // running, finished or cancelled work does not count.
                val isScheduled = workInfos.isNotEmpty() && workInfos.any { it.state == androidx.work.WorkInfo.State.ENQUEUED }

                // Formats in the device's default locale and time zone as day.month.year followed
                // by 24-hour time; a new formatter is made on each call.
                fun fmt(ms: Long): String {
                    return java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))
                }

                // The schedule lines appear only when the switch is on and WorkManager holds
                // enqueued work, so turning the switch off hides them even if work is still
                // enqueued.
                if (isBooted.value && isScheduled) {
                    // Picks the enqueued item that runs soonest when several share the tag.
                    val info = workInfos
                        .filter { it.state == androidx.work.WorkInfo.State.ENQUEUED }
                        .minByOrNull { it.nextScheduleTimeMillis }

                    val next = info?.nextScheduleTimeMillis
                    // The last run is not read from WorkManager; it is estimated as 24 hours
                    // before the next one. For example, next = 100,000,000 ms gives last =
                    // 13,600,000 ms. A next value of 86,400,000 ms or less ends at 0, which takeIf
                    // turns into null, so "—" is shown.
                    val last = next?.let { (it - 24 * 60 * 60 * 1000L).coerceAtLeast(0L) }?.takeIf { it > 0L }

                    // Falls back to a dash when no enqueued item was found.
                    Text(
                        text = "Автообновление серверов: следующее ${if (next != null) fmt(next) else "—"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Separates the next-run and last-run lines.
                    Spacer(modifier = Modifier.height(4.dp))
                    // Shows the estimated previous run, or a dash when the estimate is not
                    // positive.
                    Text(
                        text = "Последнее ${if (last != null) fmt(last) else "—"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // The whole stored URL is shown, so an edit keeps its scheme and path.
                TextSettingItem(
                    title = "Обновлять подписки через",
                    value = ipApiUrl.value,
                    onValueChange = { ipApiUrl.value = it },
                    placeholder = AppConfig.IP_API_URL_DEFAULT,
                    // Use a slightly smaller font so long URLs don't wrap into 3-4 lines.
                    textStyle = MaterialTheme.typography.bodySmall,
                )

                // Restates the default so a user who cleared the field can see what the
                // placeholder stands for.
                Text(
                    text = "Значение по умолчанию: ${AppConfig.IP_API_URL_DEFAULT}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

            }

            // ==================== Mux Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_mux),
                expanded = muxSettingsExpanded.value,
                onExpandChange = { muxSettingsExpanded.value = it },
                icon = Icons.Default.Cached
            ) {
                // The other mux items are disabled while this is off, but they keep their stored
                // values.
                SwitchSettingItem(
                    title = stringResource(R.string.title_mux_enable),
                    checked = mux.value,
                    onCheckedChange = { mux.value = it }
                )

                // The slider range is -1 to 1024, and the value is saved back as text. Stored text
                // that does not parse is shown as 8 until the slider is moved.
                SliderSettingItem(
                    title = stringResource(R.string.title_mux_concurrency),
                    value = muxConcurrency.value.toIntOrNull() ?: 8,
                    onValueChange = { muxConcurrency.value = it.toString() },
                    valueRange = -1..1024,
                    subtitle = stringResource(R.string.hint_mux_concurrency),
                    enabled = mux.value
                )

                // Same range and fallback as above. Its stored text also drives
                // muxXudpConcurrencyInt, which gates the QUIC spinner.
                SliderSettingItem(
                    title = stringResource(R.string.title_mux_concurrency) + " (XUDP)",
                    value = muxXudpConcurrency.value.toIntOrNull() ?: 8,
                    onValueChange = { muxXudpConcurrency.value = it.toString() },
                    valueRange = -1..1024,
                    subtitle = stringResource(R.string.hint_mux_concurrency),
                    enabled = mux.value
                )

                // Needs mux on and an XUDP concurrency from 0 to 1024. For example, "-1" disables
                // it, while an unparsable value counts as 8 and leaves it enabled.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_mux_xudp_quic),
                    entries = xudpQuicEntries,
                    values = xudpQuicValues,
                    selectedValue = muxXudpQuic.value,
                    onValueChange = { muxXudpQuic.value = it },
                    enabled = mux.value && muxXudpConcurrencyInt in 0..1024
                )
            }

            // ==================== Fragment Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_fragment),
                expanded = fragmentSettingsExpanded.value,
                onExpandChange = { fragmentSettingsExpanded.value = it },
                icon = Icons.Default.Layers
            ) {
                // Every fragment item below is enabled only while this is on.
                SwitchSettingItem(
                    title = stringResource(R.string.title_fragment_enable),
                    checked = fragment.value,
                    onCheckedChange = { fragment.value = it }
                )

                // Length, interval and max split below are kept as free text, and ranges such as
                // "50-100" are stored as written.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_fragment_packets),
                    entries = fragmentPacketsEntries,
                    values = fragmentPacketsValues,
                    selectedValue = fragmentPackets.value,
                    onValueChange = { fragmentPackets.value = it },
                    enabled = fragment.value
                )

                // Stored exactly as typed; this screen does not validate the range format.
                TextSettingItem(
                    title = stringResource(R.string.title_fragment_length),
                    value = fragmentLength.value,
                    onValueChange = { fragmentLength.value = it },
                    enabled = fragment.value
                )

                // Same as length: typed text is stored without checks.
                TextSettingItem(
                    title = stringResource(R.string.title_fragment_interval),
                    value = fragmentInterval.value,
                    onValueChange = { fragmentInterval.value = it },
                    enabled = fragment.value
                )

                // Stored as text even though it holds a count.
                TextSettingItem(
                    title = stringResource(R.string.title_fragment_maxsplit),
                    value = fragmentMaxSplit.value,
                    onValueChange = { fragmentMaxSplit.value = it },
                    enabled = fragment.value
                )
            }

            // ==================== Observatory Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_observatory),
                expanded = observatorySettingsExpanded.value,
                onExpandChange = { observatorySettingsExpanded.value = it },
                icon = Icons.Default.Visibility
            ) {
                // This is remembered state of its own, filled once from viewModel.getIpApiUrl()
                // and written to viewModel.ipApiUrl on each edit. It is separate from the ipApiUrl
                // holder shown in the core group, and this screen does not copy values between the
                // two.
                val ipApiUrlValue = remember { mutableStateOf(viewModel.getIpApiUrl()) }
                TextSettingItem(
                    title = "IP API URL",
                    value = ipApiUrlValue.value,
                    onValueChange = {
                        ipApiUrlValue.value = it
                        viewModel.ipApiUrl.value = it
                    },
                    placeholder = AppConfig.IP_API_URL_DEFAULT
                )
                
                // The ping and load intervals and the timeout are free text stored as typed, for
                // example "3m" or "30s".
                TextSettingItem(
                    title = stringResource(R.string.title_observatory_least_ping_interval),
                    value = observatoryLeastPingInterval.value,
                    onValueChange = { observatoryLeastPingInterval.value = it }
                )

                // Same format as the ping interval: stored as typed text with no checks.
                TextSettingItem(
                    title = stringResource(R.string.title_observatory_least_load_interval),
                    value = observatoryLeastLoadInterval.value,
                    onValueChange = { observatoryLeastLoadInterval.value = it }
                )

                // Entries and values share one array, so the stored method is the shown text.
                SpinnerSettingItem(
                    title = stringResource(R.string.title_observatory_least_load_method),
                    entries = observatoryLeastLoadMethodEntries,
                    values = observatoryLeastLoadMethodValues,
                    selectedValue = observatoryLeastLoadMethod.value,
                    onValueChange = { observatoryLeastLoadMethod.value = it }
                )

                // Limited to 1 to 10; stored text that does not parse is shown as 2.
                SliderSettingItem(
                    title = stringResource(R.string.title_observatory_least_load_sampling),
                    value = observatoryLeastLoadSampling.value.toIntOrNull() ?: 2,
                    onValueChange = { observatoryLeastLoadSampling.value = it.toString() },
                    valueRange = 1..10
                )

                // Stored as typed text, like the intervals above.
                TextSettingItem(
                    title = stringResource(R.string.title_observatory_least_load_timeout),
                    value = observatoryLeastLoadTimeout.value,
                    onValueChange = { observatoryLeastLoadTimeout.value = it }
                )
            }
            
            // ==================== Advanced Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_advanced),
                expanded = advancedSettingsExpanded.value,
                onExpandChange = { advancedSettingsExpanded.value = it },
                icon = Icons.Default.Build
            ) {
                // A plain heading with no setting of its own; it labels the auto-update fields
                // that follow.
                Text(
                    text = stringResource(R.string.title_scheduled_auto_update),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                // Like the field in the core group, this shows and stores the whole URL.
                TextSettingItem(
                    title = stringResource(R.string.title_ip_api_url),
                    value = ipApiUrl.value,
                    onValueChange = { ipApiUrl.value = it },
                    placeholder = AppConfig.IP_API_URL_DEFAULT
                )

                // Shares the holder with the daily update switch in the core group.
                SwitchSettingItem(
                    title = stringResource(R.string.title_is_booted),
                    subtitle = stringResource(R.string.summary_is_booted),
                    checked = isBooted.value,
                    onCheckedChange = { isBooted.value = it }
                )

                // Stored as typed; an empty value is kept as empty.
                TextSettingItem(
                    title = stringResource(R.string.title_pref_delay_test_url),
                    value = delayTestUrl.value,
                    onValueChange = { delayTestUrl.value = it }
                )

                // Limited to 1 to 64; stored text that does not parse is shown as 16.
                SliderSettingItem(
                    title = stringResource(R.string.title_real_ping_concurrency),
                    value = realPingConcurrency.value.toIntOrNull() ?: 16,
                    onValueChange = { realPingConcurrency.value = it.toString() },
                    valueRange = 1..64
                )
                
                // IP API URL field for scheduled auto update
                val ipApiUrlValue = remember { mutableStateOf(viewModel.getIpApiUrl()) }
                // Has its own remembered state, read from the view model when this group's content
                // is first composed, so it is not linked to the field of the same name in the
                // observatory group.
                TextSettingItem(
                    title = "IP API URL",
                    value = ipApiUrlValue.value,
                    onValueChange = {
                        ipApiUrlValue.value = it
                        viewModel.ipApiUrl.value = it
                    },
                    placeholder = AppConfig.IP_API_URL_DEFAULT
                )

                // Shown only when the system VPN settings screen is available
                if (systemVpnSettingsAvailable.value) {
                    // Tapping it runs the callback, which the activity sets to open the platform's
                    // VPN settings screen.
                    SettingsItem(
                        title = stringResource(R.string.title_system_vpn_settings),
                        showChevron = true,
                        onClick = onSystemVpnSettingsClicked
                    )
                }
            }
            
            // ==================== Mode Settings Group ====================
            SettingsGroup(
                title = stringResource(R.string.settings_group_mode),
                expanded = modeSettingsExpanded.value,
                onExpandChange = { modeSettingsExpanded.value = it },
                icon = Icons.Default.Security
            ) {
            // Changing the mode immediately changes isVpn and hevTunActive, which re-enables or
            // disables items in the VPN group and swaps the blocks shown below.
            SpinnerSettingItem(
                title = stringResource(R.string.title_mode),
                entries = modeEntries,
                values = modeValues,
                selectedValue = mode.value,
                onValueChange = { mode.value = it }
            )

            // The per-app proxy entry exists only in VPN mode.
            if (mode.value == "VPN") {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.title_per_app_proxy_settings)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Uses the composition's context to start the per-app proxy activity.
                            val intent = Intent(context, PerAppProxyActivity::class.java)
                            context.startActivity(intent)
                        }
                )
            }

            // Root mode and proxy sharing are offered only in PROXY mode.
            if (mode.value == "PROXY") {
                // This requester is separate from the one in the UI group and is attached to the
                // root-mode switch.
                val focusRequester = remember { FocusRequester() }
                // The block is composed only in PROXY mode, so this runs whenever PROXY is chosen
                // or the screen opens with PROXY stored.
                LaunchedEffect(mode.value) {
                    delay(100) // Give time for view to render
                    try {
                        focusRequester.requestFocus()
                        // Scrolls to the bottom of the column, where the PROXY items sit.
                        scrollState.animateScrollTo(scrollState.maxValue)
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
                
                // This switch is the focus target of the effect above.
                SwitchSettingItem(
                    title = stringResource(R.string.title_root_mode_entry),
                    subtitle = stringResource(R.string.root_mode_entry_subtitle),
                    checked = enableRootMode.value,
                    onCheckedChange = { enableRootMode.value = it },
                    modifier = Modifier.focusRequester(focusRequester)
                )

                // Turning this on reveals the SOCKS port, credentials and UDP items.
                SwitchSettingItem(
                    title = stringResource(R.string.title_proxy_sharing),
                    subtitle = stringResource(R.string.summary_proxy_sharing),
                    checked = proxySharing.value,
                    onCheckedChange = { proxySharing.value = it }
                )
            }

            // The port and credential items need PROXY mode and proxy sharing both on.
            if (mode.value == "PROXY" && proxySharing.value) {

                // Dynamic port changes based on sharing state
                val portEnabled = proxySharing.value
                // An empty or non-numeric port falls back to AppConfig.PORT_SOCKS for the hint
                // check. For example, "80" shows the hint, while "10808" does not.
                val currentPort = socksPort.value
                val showLowPortHint = portEnabled && (currentPort.toIntOrNull() ?: AppConfig.PORT_SOCKS.toInt()) < 1024

                // proxySharing is always true inside this block, so this switch is always enabled
                // here.
                SwitchSettingItem(
                    title = stringResource(R.string.title_dynamic_socks_port),
                    subtitle = stringResource(R.string.summary_dynamic_socks_port),
                    checked = dynamicSocksPort.value,
                    onCheckedChange = { dynamicSocksPort.value = it },
                    enabled = proxySharing.value
                )

                // Disabled while the dynamic port is on; the typed port is kept and is shown again
                // when it is turned off.
                TextSettingItem(
                    title = stringResource(R.string.title_socks_port),
                    value = currentPort,
                    onValueChange = { socksPort.value = it },
                    placeholder = AppConfig.PORT_SOCKS,
                    enabled = portEnabled && !dynamicSocksPort.value
                )

                // Shown in the error color when the effective port is below 1024.
                if (showLowPortHint) {
                    Text(
                          text = stringResource(R.string.socks_port_too_low_hint),
                            style = MaterialTheme.typography.labelMedium,
                          color = MaterialTheme.colorScheme.error
                    )
                }

                // Stored as plain text, exactly as typed.
                TextSettingItem(
                    title = stringResource(R.string.title_socks_username),
                    value = socksUsername.value,
                    onValueChange = { socksUsername.value = it }
                )

                // Uses the password item so the value is entered through a separate control from
                // the other text fields.
                PasswordSettingItem(
                    title = stringResource(R.string.title_socks_password),
                    value = socksPassword.value,
                    onValueChange = { socksPassword.value = it }
                )

                // A plain stored toggle within the sharing block.
                SwitchSettingItem(
                    title = stringResource(R.string.title_socks_enable_udp),
                    checked = socksEnableUdp.value,
                    onCheckedChange = { socksEnableUdp.value = it }
                )
            }

            // Shown only when root mode is on in PROXY mode, and it does not depend on proxy
            // sharing.
            if (enableRootMode.value && mode.value == "PROXY") {
                SwitchSettingItem(
                    title = stringResource(R.string.title_lan_sharing),
                    checked = lanSharing.value,
                    onCheckedChange = { lanSharing.value = it }
                )
            }
            }
        }
    }
}

/**
 * The settings screen (drawer "Settings"): back closes it, "system VPN settings" opens the system
 * screen, mode help opens the FreePnet site.
 */
class SettingsActivity : BaseComponentActivity() {
    /**
     * Scoped to this activity's ViewModelStore and handed to the screen on each composition.
     */
    private val viewModel: SettingsViewModel by viewModels()

    /**
     * Supplies the screen as this activity's Compose content.
     */
    @Composable
    override fun ScreenContent() {
        // The callbacks run on the activity itself, so finish(), startActivity() and openUri act
        // on it rather than on the composition's context.
        SettingsScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onModeHelpClicked = { Utils.openUri(this, FreepnetUrls.site("/")) },
            onSystemVpnSettingsClicked = { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
        )
    }
}
