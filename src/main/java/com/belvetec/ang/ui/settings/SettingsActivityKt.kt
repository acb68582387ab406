package com.belvetec.ang.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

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
    uiSettingsExpandedDelegate.value = value
}

private fun getVpnSettingsExpanded(vpnSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    vpnSettingsExpandedDelegate.value

private fun setVpnSettingsExpanded(vpnSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    vpnSettingsExpandedDelegate.value = value
}

private fun getCoreSettingsExpanded(coreSettingsExpandedDelegate: MutableState<Boolean>): Boolean =
    coreSettingsExpandedDelegate.value

private fun setCoreSettingsExpanded(coreSettingsExpandedDelegate: MutableState<Boolean>, value: Boolean) {
    coreSettingsExpandedDelegate.value = value
}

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

private fun getLocalDns(localDnsDelegate: MutableState<Boolean>): Boolean =
    localDnsDelegate.value

/**
 * Toggle setters store the Boolean they are given and never invert it. A caller handling a switch
 * passes the new checked state explicitly.
 */
private fun setLocalDns(localDnsDelegate: MutableState<Boolean>, value: Boolean) {
    localDnsDelegate.value = value
}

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

private fun getAppendHttpProxy(appendHttpProxyDelegate: MutableState<Boolean>): Boolean =
    appendHttpProxyDelegate.value

private fun setAppendHttpProxy(appendHttpProxyDelegate: MutableState<Boolean>, value: Boolean) {
    appendHttpProxyDelegate.value = value
}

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

private fun getVpnInterfaceAddress(vpnInterfaceAddressDelegate: MutableState<String>): String =
    vpnInterfaceAddressDelegate.value

private fun setVpnInterfaceAddress(vpnInterfaceAddressDelegate: MutableState<String>, value: String) {
    vpnInterfaceAddressDelegate.value = value
}

private fun getVpnMtu(vpnMtuDelegate: MutableState<String>): String =
    vpnMtuDelegate.value

/**
 * MTU is held as text, not as a number. Inputs like "" or "abc" are accepted here, and any
 * conversion to an integer happens outside these helpers.
 */
private fun setVpnMtu(vpnMtuDelegate: MutableState<String>, value: String) {
    vpnMtuDelegate.value = value
}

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

private fun getMuxXudpConcurrency(muxXudpConcurrencyDelegate: MutableState<String>): String =
    muxXudpConcurrencyDelegate.value

private fun setMuxXudpConcurrency(muxXudpConcurrencyDelegate: MutableState<String>, value: String) {
    muxXudpConcurrencyDelegate.value = value
}

private fun getMuxXudpQuic(muxXudpQuicDelegate: MutableState<String>): String =
    muxXudpQuicDelegate.value

private fun setMuxXudpQuic(muxXudpQuicDelegate: MutableState<String>, value: String) {
    muxXudpQuicDelegate.value = value
}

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

private fun getObservatoryLeastLoadTimeout(observatoryLeastLoadTimeoutDelegate: MutableState<String>): String =
    observatoryLeastLoadTimeoutDelegate.value

private fun setObservatoryLeastLoadTimeout(observatoryLeastLoadTimeoutDelegate: MutableState<String>, value: String) {
    observatoryLeastLoadTimeoutDelegate.value = value
}

private fun getMode(modeDelegate: MutableState<String>): String =
    modeDelegate.value

private fun setMode(modeDelegate: MutableState<String>, value: String) {
    // The mode is a free String. Nothing here checks that it matches any expected choice, so the
    // holder accepts any text a caller writes.
    modeDelegate.value = value
}
