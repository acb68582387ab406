/*
 * Links the screens with FreepnetVpnService: start and stop send intents, the service reports back
 * through update, and isRunning and status follow those reports, apart from the connecting and
 * test lines set here. Delay tests run on the IO dispatcher through the running AmneziaWG tunnel,
 * the Xray core or a plain TCP connect, and store each result with its server.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.core.AwgTunnel
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.service.FreepnetVpnService
import com.belvetec.ang.util.LogUtil
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import xray.XrayCore

/**
 * Starts, stops and restarts [FreepnetVpnService] for the selected server, holds the running state and
 * the status line the main screen shows, and runs the server delay tests.
 */
object ServiceManager {
    /**
     * A server slower than this to accept a TCP connection counts as failed.
     */
    private const val TCP_TIMEOUT_MS = 3000

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning

    private val _status = MutableStateFlow("")

    /** Status line: "" when idle. */
    val status: StateFlow<String> = _status

    /** Starts the service for MmkvManager.getSelectServer(); false when no server is selected. */
    fun startVService(context: Context): Boolean {
        val guid = MmkvManager.getSelectServer() ?: return false
        // A selected guid whose profile no longer decodes also gives false and starts nothing.
        MmkvManager.decodeServerConfig(guid) ?: return false
        _status.value = context.getString(R.string.connection_connecting)
        // This only asks the service to start; the real state arrives later through update.
        context.startService(Intent(context, FreepnetVpnService::class.java).setAction(FreepnetVpnService.ACTION_START))
        return true
    }

    fun stopVService(context: Context) {
        // The state is left alone here; the service reports it through update.
        context.startService(Intent(context, FreepnetVpnService::class.java).setAction(FreepnetVpnService.ACTION_STOP))
    }

    /** The service tears down what runs before it starts again, so a restart is a new start. */
    fun restartVService(context: Context) {
        startVService(context)
    }

    /** Called by the service when its connection state changes. */
    internal fun update(running: Boolean, status: String) {
        // StateFlow drops equal values, so a repeated state wakes no collector.
        _isRunning.value = running
        _status.value = status
    }

    /**
     * Delay of the selected server in ms, -1 on failure: through the running AmneziaWG tunnel, else
     * through the core. The result also goes to the status line.
     */
    suspend fun testCurrentServer(context: Context): Long = withContext(Dispatchers.IO) {
        _status.value = context.getString(R.string.connection_test_testing)
        val url = SettingsManager.getDelayTestUrl()
        // While the AmneziaWG tunnel is up, the test goes through it whichever server is selected.
        val delay = if (AwgTunnel.isRunning()) {
            runCatching { AwgTunnel.measureDelay(url) }
                .onFailure { LogUtil.w("com.freepnet.vpn", "AWG delay test failed", it) }.getOrDefault(-1L)
        } else {
            MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
                ?.let { coreDelay(context, it, url) } ?: -1L
        }
        _status.value = if (delay >= 0) context.getString(R.string.connection_test_delay, delay)
        else context.getString(R.string.connection_test_fail)
        delay
    }

    /**
     * Delays of [guids] in ms (-1 = failed), also stored with each server. [real] tests through the core;
     * otherwise, and for AmneziaWG servers other than the running one, it is the TCP connect time.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun testServers(context: Context, guids: List<String>, real: Boolean): Map<String, Long> =
        withContext(Dispatchers.IO) {
            val url = SettingsManager.getDelayTestUrl()
            val selected = MmkvManager.getSelectServer()
            // Concurrency setting, default 16, clamped to 1..64: "100" gives 64, "abc" or absent
            // gives 16.
            val parallel = (MmkvManager.decodeSettingsString(AppConfig.PREF_REAL_PING_CONCURRENCY)
                ?.toIntOrNull() ?: 16).coerceIn(1, 64)
            // Runs at most that many tests at once on the IO threads; the rest wait.
            val pool = Dispatchers.IO.limitedParallelism(parallel)
            guids.map { guid ->
                async(pool) {
                    val profile = MmkvManager.decodeServerConfig(guid)
                    val delay = when {
                        profile == null -> -1L
                        // Only the selected AmneziaWG server can be tested through the tunnel, and
                        // only while it runs.
                        AwgTunnel.isAwg(profile) && guid == selected && AwgTunnel.isRunning() ->
                            runCatching { AwgTunnel.measureDelay(url) }.getOrDefault(-1L)
                        real && !AwgTunnel.isAwg(profile) -> coreDelay(context, profile, url)
                        else -> tcpDelay(profile)
                    }
                    // Each result is stored as soon as it is known, so finished tests keep it if
                    // the run is cancelled.
                    MmkvManager.encodeServerTestDelayMillis(guid, delay)
                    guid to delay
                }
            }.awaitAll().toMap()
        }

    /**
     * Builds a full config for the profile and lets the core time a request to url; any error is
     * logged and gives -1.
     */
    private fun coreDelay(context: Context, profile: ProfileItem, url: String): Long =
        runCatching { XrayCore.measureDelay(V2rayConfigManager.genConfig(context, profile), url) }
            .onFailure { LogUtil.w("com.freepnet.vpn", "Core delay test failed", it) }.getOrDefault(-1L)

    private fun tcpDelay(profile: ProfileItem): Long = runCatching {
        val start = System.nanoTime()
        // A missing or non-numeric port throws inside runCatching and gives -1, like a refused or
        // timed-out connection.
        Socket().use { it.connect(InetSocketAddress(profile.server, profile.serverPort!!.toInt()), TCP_TIMEOUT_MS) }
        (System.nanoTime() - start) / 1_000_000
    }.getOrDefault(-1L)
}
