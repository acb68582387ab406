package com.belvetec.ang.handler

import com.belvetec.ang.AppConfig

/** Typed reads of the settings the screens store. */
object SettingsManager {

    fun getSocksPort(): Int =
        MmkvManager.decodeSettingsString(AppConfig.PREF_SOCKS_PORT)?.toIntOrNull() ?: AppConfig.PORT_SOCKS.toInt()

    /** The local HTTP proxy listens on the port after the SOCKS one. */
    fun getHttpPort(): Int = getSocksPort() + 1

    fun getSocksUsername(): String? = MmkvManager.decodeSettingsString(AppConfig.PREF_SOCKS_USERNAME)?.ifEmpty { null }

    fun getSocksPassword(): String? = MmkvManager.decodeSettingsString(AppConfig.PREF_SOCKS_PASSWORD)?.ifEmpty { null }

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString(AppConfig.PREF_DELAY_TEST_URL)?.ifBlank { null } ?: AppConfig.DELAY_TEST_URL

    /** VPN mode unless the mode setting says "PROXY". */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString(AppConfig.PREF_MODE) != "PROXY"
}
