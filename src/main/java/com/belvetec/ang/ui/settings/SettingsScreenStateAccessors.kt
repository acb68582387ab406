/*
 * Wraps each piece of the settings screen's Compose state in a pair of private top-level
 * functions: a getter returns the holder's current value and a setter replaces it. The holders are
 * created and owned by the caller and passed in on every call. These functions keep no state of
 * their own, so a getter and its setter must be given the same holder for a write to show up in
 * the next read. Boolean holders back switches and expandable sections, String holders back text
 * fields and choices, and every value passes through unchanged in both directions. The one
 * composable builds the screen's top bar from a back callback and a read-only loading flag.
 */
package com.belvetec.ang.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTopBar

// Helpers that read and write the settings screen's Compose state holders for toggles and text fields.
private fun getIsLoading(isLoadingDelegate: State<Boolean>): Boolean =
    isLoadingDelegate.value

/**
 * Takes a read-only State, unlike the expanded flags below, so this screen can observe the flag
 * but has no way to change it through these helpers.
 */
private fun getSystemVpnSettingsAvailable(systemVpnSettingsAvailableDelegate: State<Boolean>): Boolean =
    systemVpnSettingsAvailableDelegate.value

/**
 * Reading value inside a composable records the read, so that composable recomposes whenever the
 * flag changes. Reading it from a click handler does not subscribe to changes.
 */
private fun getUiSettingsExpanded(uiSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    uiSettingsExpandedDelegate.value

/**
 * Writing the holder is what opens or closes a section: composables that read this flag are
 * recomposed with the new value. Nothing here keeps sections exclusive, so several can be expanded
 * at the same time.
 */
private fun setUiSettingsExpanded(uiSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    // Writing a value the holder already has leaves it as it was. For example, passing false for a
    // section that is already closed keeps it closed.
    uiSettingsExpandedDelegate.value = value
}

/**
 * This getter reads through .value directly, while the getters further down use a `by` delegate.
 * Both forms make the same snapshot read, so each one subscribes a calling composition in the same
 * way.
 */
private fun getVpnSettingsExpanded(vpnSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    vpnSettingsExpandedDelegate.value

/**
 * Each section has its own holder, so this write leaves every other section's flag untouched. A
 * caller toggles the section by passing the opposite of the getter's result, for example true
 * after the getter returned false.
 */
private fun setVpnSettingsExpanded(vpnSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    vpnSettingsExpandedDelegate.value = value
}

/**
 * This getter must be given the same holder that is later passed to setCoreSettingsExpanded. With
 * a different holder, the setter's write would never appear in this read.
 */
private fun getCoreSettingsExpanded(coreSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    coreSettingsExpandedDelegate.value

private fun setCoreSettingsExpanded(coreSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    coreSettingsExpandedDelegate.value = value
}

/**
 * This has the same shape as the other section pairs: one Boolean per section, read and written
 * with no rule linking it to any other flag.
 */
private fun getMuxSettingsExpanded(muxSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    muxSettingsExpandedDelegate.value

private fun setMuxSettingsExpanded(muxSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    muxSettingsExpandedDelegate.value = value
}

private fun getFragmentSettingsExpanded(fragmentSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    fragmentSettingsExpandedDelegate.value

private fun setFragmentSettingsExpanded(fragmentSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    fragmentSettingsExpandedDelegate.value = value
}

private fun getObservatorySettingsExpanded(observatorySettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    observatorySettingsExpandedDelegate.value

private fun setObservatorySettingsExpanded(observatorySettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    observatorySettingsExpandedDelegate.value = value
}

private fun getAdvancedSettingsExpanded(advancedSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    advancedSettingsExpandedDelegate.value

private fun setAdvancedSettingsExpanded(advancedSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    advancedSettingsExpandedDelegate.value = value
}

private fun getModeSettingsExpanded(modeSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    modeSettingsExpandedDelegate.value

private fun setModeSettingsExpanded(modeSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    modeSettingsExpandedDelegate.value = value
}

/**
 * Toggle getters return the stored Boolean as it is. A holder that was never written returns
 * whatever initial value its creator gave it, because nothing here supplies a default.
 */
private fun getLocalDns(localDnsDelegate: MutableState<Boolean>): Boolean =
    localDnsDelegate.value

/**
 * Toggle setters store the Boolean they are given and never invert it. A caller handling a switch
 * passes the new checked state explicitly.
 */
private fun setLocalDns(localDnsDelegate: MutableState<Boolean>, value: Boolean) {
    localDnsDelegate.value = value
}

/**
 * This is a plain Boolean pair. Any callers that share one holder always see each other's writes,
 * because the holder is the only storage.
 */
private fun getRuDirect(ruDirectDelegate: MutableState<Boolean>): Boolean =
    ruDirectDelegate.value

private fun setRuDirect(ruDirectDelegate: MutableState<Boolean>, value: Boolean) {
    ruDirectDelegate.value = value
}

private fun getFakeDns(fakeDnsDelegate: MutableState<Boolean>): Boolean =
    fakeDnsDelegate.value

private fun setFakeDns(fakeDnsDelegate: MutableState<Boolean>, value: Boolean) {
    fakeDnsDelegate.value = value
}

/**
 * This flag is independent of the other proxy and DNS toggles in this file. Writing it never
 * changes another holder.
 */
private fun getAppendHttpProxy(appendHttpProxyDelegate: MutableState<Boolean>): Boolean =
    appendHttpProxyDelegate.value

private fun setAppendHttpProxy(appendHttpProxyDelegate: MutableState<Boolean>, value: Boolean) {
    appendHttpProxyDelegate.value = value
}

/**
 * The field text is returned exactly as stored, including leading or trailing spaces and an empty
 * string. Nothing here splits or normalises it.
 */
private fun getVpnDns(vpnDnsDelegate: MutableState<String>): String =
    vpnDnsDelegate.value

/**
 * Text-field holders keep the raw String exactly as typed. There is no trimming or validation, so
 * an empty or half-edited value is stored unchanged.
 */
private fun setVpnDns(vpnDnsDelegate: MutableState<String>, value: String) {
    vpnDnsDelegate.value = value
}

private fun getVpnBypassLan(vpnBypassLanDelegate: MutableState<String>): String =
    vpnBypassLanDelegate.value

private fun setVpnBypassLan(vpnBypassLanDelegate: MutableState<String>, value: String) {
    vpnBypassLanDelegate.value = value
}

/**
 * The address comes back character for character as it was written. For example, " abc " keeps
 * both of its spaces.
 */
private fun getVpnInterfaceAddress(vpnInterfaceAddressDelegate: MutableState<String>): String =
    vpnInterfaceAddressDelegate.value

private fun setVpnInterfaceAddress(vpnInterfaceAddressDelegate: MutableState<String>, value: String) {
    vpnInterfaceAddressDelegate.value = value
}

/**
 * A caller that needs a number must handle text that is empty or not numeric, for example "" or
 * "15OO". This getter returns such values unchanged.
 */
private fun getVpnMtu(vpnMtuDelegate: MutableState<String>): String =
    vpnMtuDelegate.value

/**
 * MTU is held as text, not as a number. Inputs like "" or "abc" are accepted here, and any
 * conversion to an integer happens outside these helpers.
 */
private fun setVpnMtu(vpnMtuDelegate: MutableState<String>, value: String) {
    vpnMtuDelegate.value = value
}

/**
 * The toggle and the concurrency fields below use separate holders. Turning this off does not
 * clear the stored concurrency strings, so their text is still there if the toggle is turned back
 * on.
 */
private fun getMux(muxDelegate: MutableState<Boolean>): Boolean =
    muxDelegate.value

private fun setMux(muxDelegate: MutableState<Boolean>, value: Boolean) {
    muxDelegate.value = value
}

private fun getMuxConcurrency(muxConcurrencyDelegate: MutableState<String>): String =
    muxConcurrencyDelegate.value

/**
 * The concurrency counts work the same way: "8" and "-1" are both stored as plain Strings, and
 * nothing at this layer checks their range.
 */
private fun setMuxConcurrency(muxConcurrencyDelegate: MutableState<String>, value: String) {
    muxConcurrencyDelegate.value = value
}

/**
 * This holder is independent of the one read by getMuxConcurrency. Writing one of the two
 * concurrency values never changes the other.
 */
private fun getMuxXudpConcurrency(muxXudpConcurrencyDelegate: MutableState<String>): String =
    muxXudpConcurrencyDelegate.value

private fun setMuxXudpConcurrency(muxXudpConcurrencyDelegate: MutableState<String>, value: String) {
    muxXudpConcurrencyDelegate.value = value
}

/**
 * The stored text is returned without being mapped to any fixed set of options, so any String
 * written earlier comes back as it was.
 */
private fun getMuxXudpQuic(muxXudpQuicDelegate: MutableState<String>): String =
    muxXudpQuicDelegate.value

private fun setMuxXudpQuic(muxXudpQuicDelegate: MutableState<String>, value: String) {
    muxXudpQuicDelegate.value = value
}

/**
 * As with the mux toggle, switching this flag leaves the four fragment text holders below exactly
 * as they were.
 */
private fun getFragment(fragmentDelegate: MutableState<Boolean>): Boolean =
    fragmentDelegate.value

private fun setFragment(fragmentDelegate: MutableState<Boolean>, value: Boolean) {
    fragmentDelegate.value = value
}

private fun getFragmentPackets(fragmentPacketsDelegate: MutableState<String>): String =
    fragmentPacketsDelegate.value

/**
 * Fragment fields are also plain Strings. Whatever format the text uses passes through untouched,
 * because nothing here parses it.
 */
private fun setFragmentPackets(fragmentPacketsDelegate: MutableState<String>, value: String) {
    fragmentPacketsDelegate.value = value
}

/**
 * Length, packets, interval and max split each have their own holder. Editing one field never
 * changes the text of another.
 */
private fun getFragmentLength(fragmentLengthDelegate: MutableState<String>): String =
    fragmentLengthDelegate.value

private fun setFragmentLength(fragmentLengthDelegate: MutableState<String>, value: String) {
    fragmentLengthDelegate.value = value
}

private fun getFragmentInterval(fragmentIntervalDelegate: MutableState<String>): String =
    fragmentIntervalDelegate.value

private fun setFragmentInterval(fragmentIntervalDelegate: MutableState<String>, value: String) {
    fragmentIntervalDelegate.value = value
}

private fun getFragmentMaxSplit(fragmentMaxSplitDelegate: MutableState<String>): String =
    fragmentMaxSplitDelegate.value

private fun setFragmentMaxSplit(fragmentMaxSplitDelegate: MutableState<String>, value: String) {
    fragmentMaxSplitDelegate.value = value
}

/**
 * The ping interval and the load interval are separate holders. Writing one leaves the other
 * unchanged.
 */
private fun getObservatoryLeastPingInterval(observatoryLeastPingIntervalDelegate: MutableState<String>): String =
    observatoryLeastPingIntervalDelegate.value

/**
 * Observatory intervals and timeouts are stored as typed, with no unit or numeric check. A blank
 * field stays blank in the holder.
 */
private fun setObservatoryLeastPingInterval(observatoryLeastPingIntervalDelegate: MutableState<String>, value: String) {
    observatoryLeastPingIntervalDelegate.value = value
}

private fun getObservatoryLeastLoadInterval(observatoryLeastLoadIntervalDelegate: MutableState<String>): String =
    observatoryLeastLoadIntervalDelegate.value

private fun setObservatoryLeastLoadInterval(observatoryLeastLoadIntervalDelegate: MutableState<String>, value: String) {
    observatoryLeastLoadIntervalDelegate.value = value
}

/**
 * The method is free text, so any String a caller writes is what the next read returns.
 */
private fun getObservatoryLeastLoadMethod(observatoryLeastLoadMethodDelegate: MutableState<String>): String =
    observatoryLeastLoadMethodDelegate.value

private fun setObservatoryLeastLoadMethod(observatoryLeastLoadMethodDelegate: MutableState<String>, value: String) {
    observatoryLeastLoadMethodDelegate.value = value
}

private fun getObservatoryLeastLoadSampling(observatoryLeastLoadSamplingDelegate: MutableState<String>): String =
    observatoryLeastLoadSamplingDelegate.value

private fun setObservatoryLeastLoadSampling(observatoryLeastLoadSamplingDelegate: MutableState<String>, value: String) {
    observatoryLeastLoadSamplingDelegate.value = value
}

/**
 * The timeout text is returned as typed. For example, "" stays "" rather than falling back to some
 * number.
 */
private fun getObservatoryLeastLoadTimeout(observatoryLeastLoadTimeoutDelegate: MutableState<String>): String =
    observatoryLeastLoadTimeoutDelegate.value

private fun setObservatoryLeastLoadTimeout(observatoryLeastLoadTimeoutDelegate: MutableState<String>, value: String) {
    observatoryLeastLoadTimeoutDelegate.value = value
}

/**
 * The getter returns whatever String setMode last stored in this holder. If the holder was never
 * written, it returns the creator's initial value.
 */
private fun getMode(modeDelegate: MutableState<String>): String =
    modeDelegate.value

private fun setMode(modeDelegate: MutableState<String>, value: String) {
    // The mode is a free String. Nothing here checks that it matches any expected choice, so the
    // holder accepts any text a caller writes.
    modeDelegate.value = value
}

// Read and write accessors for the settings screen's state holders.
private fun getEnableRootMode(enableRootMode: MutableState<Boolean>): Boolean {
    // The `by` delegate reads through State.getValue, so when this is called during composition,
    // that composition subscribes to the state and recomposes after the next write. Outside
    // composition it is a plain read of the current value. Every getter below behaves the same
    // way.
    val value by enableRootMode
    // The local `value` is a delegated property, so the actual state read happens here, when it is
    // returned. The `val value by` declaration alone does not touch the state.
    return value
}

/**
 * Assigning `.value` writes straight into snapshot state, with no checks or conversion. Any
 * composition that read the old value is invalidated and redrawn. Every setter below follows this
 * rule.
 */
private fun setEnableRootMode(enableRootMode: MutableState<Boolean>, value: Boolean) {
    enableRootMode.value = value
}

private fun getLanSharing(lanSharing: MutableState<Boolean>): Boolean {
    val value by lanSharing
    return value
}

/**
 * Like every setter in this file, this one returns nothing and replaces the value immediately. A
 * read on the same thread right after it sees the new value.
 */
private fun setLanSharing(lanSharing: MutableState<Boolean>, value: Boolean) {
    lanSharing.value = value
}

/**
 * The log level is held as free text. A value outside any expected set is stored and returned as
 * written.
 */
private fun getHevTunLogLevel(hevTunLogLevel: MutableState<String>): String {
    val value by hevTunLogLevel
    return value
}

private fun setHevTunLogLevel(hevTunLogLevel: MutableState<String>, value: String) {
    hevTunLogLevel.value = value
}

/**
 * The timeout is also kept as text, so an empty value or one that is not a number reaches callers
 * exactly as it was typed.
 */
private fun getHevTunRwTimeout(hevTunRwTimeout: MutableState<String>): String {
    val value by hevTunRwTimeout
    return value
}

private fun setHevTunRwTimeout(hevTunRwTimeout: MutableState<String>, value: String) {
    hevTunRwTimeout.value = value
}

/**
 * This toggle has no link to the two text holders above. Those keep their text whether it is on or
 * off.
 */
private fun getUseHevTun(useHevTun: MutableState<Boolean>): Boolean {
    val value by useHevTun
    return value
}

private fun setUseHevTun(useHevTun: MutableState<Boolean>, value: Boolean) {
    useHevTun.value = value
}

/**
 * This flag does not clear or change the socks fields that follow when it is turned off.
 */
private fun getEnableLocalProxy(enableLocalProxy: MutableState<Boolean>): Boolean {
    val value by enableLocalProxy
    return value
}

private fun setEnableLocalProxy(enableLocalProxy: MutableState<Boolean>, value: Boolean) {
    enableLocalProxy.value = value
}

/**
 * The port is held as the raw text from the field, not as a number. An empty, non-numeric or
 * out-of-range string is returned unchanged, because nothing on this path parses or limits it.
 */
private fun getSocksPort(socksPort: MutableState<String>): String {
    val value by socksPort
    return value
}

/**
 * Storing text lets a half-typed or cleared port stay in the field without being rejected or reset
 * while the user edits it.
 */
private fun setSocksPort(socksPort: MutableState<String>, value: String) {
    socksPort.value = value
}

/**
 * This flag and the socks port text are separate holders. Switching it on leaves the stored port
 * string unchanged.
 */
private fun getDynamicSocksPort(dynamicSocksPort: MutableState<Boolean>): Boolean {
    val value by dynamicSocksPort
    return value
}

private fun setDynamicSocksPort(dynamicSocksPort: MutableState<Boolean>, value: Boolean) {
    dynamicSocksPort.value = value
}

private fun getSocksUsername(socksUsername: MutableState<String>): String {
    val value by socksUsername
    return value
}

/**
 * An empty username is stored as an empty string and is not replaced with null.
 */
private fun setSocksUsername(socksUsername: MutableState<String>, value: String) {
    socksUsername.value = value
}

private fun getSocksPassword(socksPassword: MutableState<String>): String {
    val value by socksPassword
    return value
}

/**
 * An empty password is stored as an empty string, just like the username.
 */
private fun setSocksPassword(socksPassword: MutableState<String>, value: String) {
    socksPassword.value = value
}

private fun getSocksEnableUdp(socksEnableUdp: MutableState<Boolean>): Boolean {
    val value by socksEnableUdp
    return value
}

private fun setSocksEnableUdp(socksEnableUdp: MutableState<Boolean>, value: Boolean) {
    socksEnableUdp.value = value
}

private fun getProxySharing(proxySharing: MutableState<Boolean>): Boolean {
    val value by proxySharing
    return value
}

private fun setProxySharing(proxySharing: MutableState<Boolean>, value: Boolean) {
    proxySharing.value = value
}

/**
 * This is a plain Boolean pair with no dependency on the other toggles.
 */
private fun getSpeedEnabled(speedEnabled: MutableState<Boolean>): Boolean {
    val value by speedEnabled
    return value
}

private fun setSpeedEnabled(speedEnabled: MutableState<Boolean>, value: Boolean) {
    speedEnabled.value = value
}

private fun getDoubleColumnDisplay(doubleColumnDisplay: MutableState<Boolean>): Boolean {
    val value by doubleColumnDisplay
    return value
}

private fun setDoubleColumnDisplay(doubleColumnDisplay: MutableState<Boolean>, value: Boolean) {
    doubleColumnDisplay.value = value
}

/**
 * The language is stored as a String. Nothing here checks it against the available translations,
 * so an unknown value is returned as it was written.
 */
private fun getLanguage(language: MutableState<String>): String {
    val value by language
    return value
}

private fun setLanguage(language: MutableState<String>, value: String) {
    language.value = value
}

/**
 * The night-mode choice is also free text and is not converted to a platform constant here.
 */
private fun getUiModeNight(uiModeNight: MutableState<String>): String {
    val value by uiModeNight
    return value
}

private fun setUiModeNight(uiModeNight: MutableState<String>, value: String) {
    uiModeNight.value = value
}

private fun getDynamicColor(dynamicColor: MutableState<Boolean>): Boolean {
    val value by dynamicColor
    return value
}

private fun setDynamicColor(dynamicColor: MutableState<Boolean>, value: Boolean) {
    dynamicColor.value = value
}

/**
 * ipv6Enabled and preferIpv6 are independent holders. Nothing here forces preferIpv6 to false when
 * ipv6Enabled is false, so all four combinations can be stored.
 */
private fun getIpv6Enabled(ipv6Enabled: MutableState<Boolean>): Boolean {
    val value by ipv6Enabled
    return value
}

private fun setIpv6Enabled(ipv6Enabled: MutableState<Boolean>, value: Boolean) {
    ipv6Enabled.value = value
}

private fun getPreferIpv6(preferIpv6: MutableState<Boolean>): Boolean {
    val value by preferIpv6
    return value
}

private fun setPreferIpv6(preferIpv6: MutableState<Boolean>, value: Boolean) {
    preferIpv6.value = value
}

/**
 * routeOnlyEnabled can be true while sniffingEnabled is false, because these helpers do not tie
 * the two together.
 */
private fun getSniffingEnabled(sniffingEnabled: MutableState<Boolean>): Boolean {
    val value by sniffingEnabled
    return value
}

private fun setSniffingEnabled(sniffingEnabled: MutableState<Boolean>, value: Boolean) {
    sniffingEnabled.value = value
}

private fun getRouteOnlyEnabled(routeOnlyEnabled: MutableState<Boolean>): Boolean {
    val value by routeOnlyEnabled
    return value
}

private fun setRouteOnlyEnabled(routeOnlyEnabled: MutableState<Boolean>, value: Boolean) {
    routeOnlyEnabled.value = value
}

/**
 * The remote DNS text is returned as typed. An entry holding several values stays one String, and
 * any splitting happens elsewhere.
 */
private fun getRemoteDns(remoteDns: MutableState<String>): String {
    val value by remoteDns
    return value
}

private fun setRemoteDns(remoteDns: MutableState<String>, value: String) {
    remoteDns.value = value
}

private fun getDomesticDns(domesticDns: MutableState<String>): String {
    val value by domesticDns
    return value
}

private fun setDomesticDns(domesticDns: MutableState<String>, value: String) {
    domesticDns.value = value
}

/**
 * The hosts text is stored as one String, whatever its line or separator layout.
 */
private fun getDnsHosts(dnsHosts: MutableState<String>): String {
    val value by dnsHosts
    return value
}

private fun setDnsHosts(dnsHosts: MutableState<String>, value: String) {
    dnsHosts.value = value
}

/**
 * Like the other log-level holder, this one keeps free text and does no mapping.
 */
private fun getCoreLogLevel(coreLogLevel: MutableState<String>): String {
    val value by coreLogLevel
    return value
}

private fun setCoreLogLevel(coreLogLevel: MutableState<String>, value: String) {
    coreLogLevel.value = value
}

/**
 * The resolve method is a String with no check against a list of options.
 */
private fun getOutboundResolveMethod(outboundResolveMethod: MutableState<String>): String {
    val value by outboundResolveMethod
    return value
}

private fun setOutboundResolveMethod(outboundResolveMethod: MutableState<String>, value: String) {
    outboundResolveMethod.value = value
}

/**
 * This flag is written and read like any other toggle. These helpers do not set it automatically.
 */
private fun getIsBooted(isBooted: MutableState<Boolean>): Boolean {
    val value by isBooted
    return value
}

private fun setIsBooted(isBooted: MutableState<Boolean>, value: Boolean) {
    isBooted.value = value
}

/**
 * The URL is kept as typed. Nothing here checks its scheme or format.
 */
private fun getDelayTestUrl(delayTestUrl: MutableState<String>): String {
    val value by delayTestUrl
    return value
}

private fun setDelayTestUrl(delayTestUrl: MutableState<String>, value: String) {
    delayTestUrl.value = value
}

/**
 * Concurrency is stored as text too. Zero, negative or empty input is kept as entered, since
 * nothing here turns it into a count.
 */
private fun getRealPingConcurrency(realPingConcurrency: MutableState<String>): String {
    val value by realPingConcurrency
    return value
}

private fun setRealPingConcurrency(realPingConcurrency: MutableState<String>, value: String) {
    realPingConcurrency.value = value
}

/**
 * As with the delay test URL, the scheme and format are not checked here, so malformed text is
 * stored as written.
 */
private fun getIpApiUrl(ipApiUrl: MutableState<String>): String {
    val value by ipApiUrl
    return value
}

private fun setIpApiUrl(ipApiUrl: MutableState<String>, value: String) {
    ipApiUrl.value = value
}

@Composable
private fun settingsScreenTopBar(onBackClick: () -> Unit, isLoading: State<Boolean>) {
    // stringResource looks up the title during composition, so a change of locale or configuration
    // shows the new text on the next recomposition. The loading flag comes in as State rather than
    // a Boolean and is passed as the third argument through isLoadingValue.
    AppTopBar(
        title = stringResource(R.string.title_settings),
        onBackClick = onBackClick,
        isLoadingValue(isLoading),
    )
}
