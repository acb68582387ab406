/*
 * Reads settings with their fallbacks, and picks the SOCKS port once per service start so the
 * local ports stay fixed while it runs.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.AppConfig
import java.net.ServerSocket

/** Typed reads of the settings the screens store. */
object SettingsManager {

    /** The port [pickSocksPort] chose for this start of the service, 0 for the stored one. */
    @Volatile
    private var dynamicSocksPort = 0

    /** At each start of the service: a free port with the "Dynamic SOCKS port" setting on, else the stored one. */
    fun pickSocksPort() {
        dynamicSocksPort = if (MmkvManager.decodeSettingsBool(AppConfig.PREF_DYNAMIC_SOCKS_PORT)) {
            // Port 0 makes the system choose a free port; it is read and the socket closed at
            // once.
            ServerSocket(0).use { it.localPort }
        } else {
            0
        }
    }

    /**
     * Falls back from the picked port to the stored one, then to AppConfig.PORT_SOCKS when the
     * stored text is absent or not a number.
     */
    fun getSocksPort(): Int = dynamicSocksPort.takeIf { it > 0 }
        ?: MmkvManager.decodeSettingsString(AppConfig.PREF_SOCKS_PORT)?.toIntOrNull() ?: AppConfig.PORT_SOCKS.toInt()

    /** The local HTTP proxy listens on the port after the SOCKS one. */
    fun getHttpPort(): Int = getSocksPort() + 1

    /**
     * An empty name or password counts as none.
     */
    fun getSocksUsername(): String? = MmkvManager.decodeSettingsString(AppConfig.PREF_SOCKS_USERNAME)?.ifEmpty { null }

    fun getSocksPassword(): String? = MmkvManager.decodeSettingsString(AppConfig.PREF_SOCKS_PASSWORD)?.ifEmpty { null }

    fun getDelayTestUrl(): String =
        MmkvManager.decodeSettingsString(AppConfig.PREF_DELAY_TEST_URL)?.ifBlank { null } ?: AppConfig.DELAY_TEST_URL

    /** VPN mode unless the mode setting says "PROXY". */
    fun isVpnMode(): Boolean = MmkvManager.decodeSettingsString(AppConfig.PREF_MODE) != "PROXY"
}
