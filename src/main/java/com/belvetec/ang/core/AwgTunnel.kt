package com.belvetec.ang.core

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Base64
import awg.Awg
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.fmt.AmneziaWgFmt
import com.belvetec.ang.handler.FreepnetAwgManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.LogUtil
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL

/**
 * Native AmneziaWG userspace tunnel: takes the existing TUN fd from [VpnService.Builder.establish],
 * runs the AWG engine in-process and routes all traffic with `allowed_ip=0.0.0.0/0` and `allowed_ip=::/0`.
 * The AWG engine's own UDP sockets are excluded from the VPN through VpnService.protect().
 *
 * Keys are passed to the engine as raw 32 bytes in lowercase hex; the endpoint is passed as ip:port,
 * with DNS names resolved beforehand in [resolveEndpoint] (IPv4 preferred).
 */
object AwgTunnel {

    @Volatile private var handle: Int = -1

    // Prefix of the per-host settings key holding the last resolved address.
    private const val KEY_ENDPOINT_CACHE = "freepnet_awg_endpoint_"

    @Volatile private var resolved: Pair<String, InetAddress?>? = null // (server host, resolved address captured in resolveEndpoint)

    fun isAwg(profile: ProfileItem?) = profile?.configType == EConfigType.AMNEZIAWG
    fun isRunning() = handle > 0

    fun interfaceAddress(profile: ProfileItem): Pair<String, Int> {
        val raw = (profile.localAddress ?: "").split(',').first().trim()
        val (ip, prefix) = raw.split('/').let { it[0] to (it.getOrNull(1)?.toIntOrNull() ?: 32) }
        return ip to prefix
    }

    fun dnsServers(profile: ProfileItem): List<String> =
        (profile.remoteDNS ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("1.1.1.1", "1.0.0.1") }

    private const val MTU_DEFAULT = 1280

    /** Profile MTU if it lies in 576..1500, otherwise [MTU_DEFAULT]. */
    fun mtu(profile: ProfileItem): Int =
        profile.mtu?.takeIf { it in 576..1500 } ?: MTU_DEFAULT

    /**
     * Resolve the AWG server address for [start], preferring IPv4, and cache it for the current host.
     * If resolving fails, the last cached address for this host is used.
     */
    fun resolveEndpoint(profile: ProfileItem) {
        val host = profile.server.orEmpty()
        val cacheKey = "$KEY_ENDPOINT_CACHE$host"
        val addr = try {
            val addrs = InetAddress.getAllByName(host)
            (addrs.firstOrNull { it is Inet4Address } ?: addrs.first())
                .also { MmkvManager.encodeSettings(cacheKey, it.hostAddress) }
        } catch (e: Exception) {
            LogUtil.w("", "AWG: resolve $host failed, using cache", e)
            MmkvManager.decodeSettingsString(cacheKey)?.let { InetAddress.getByName(it) }
        }
        resolved = addr?.let { host to it }
    }

    /** Start the tunnel on the established TUN. Throws on failure. */
    @Synchronized
    fun start(service: VpnService, profile: ProfileItem, tun: ParcelFileDescriptor) {
        stop()
        val host = profile.server.orEmpty()
        val endpoint = (resolved?.takeIf { it.first == host }?.second)
            ?: error(host) // no resolved address for this host

        val port = profile.serverPort?.toIntOrNull() ?: error("")
        val p = profile.awgParams ?: emptyMap()

        val uapi = buildString {
            appendLine("private_key=${hex(FreepnetAwgManager.privateKey())}")
            // obfuscation params that the profile sets, in OBFUSCATION_KEYS order
            AmneziaWgFmt.OBFUSCATION_KEYS.forEach { key -> p[key]?.let { appendLine("$key=$it") } }
        }
        val epIp = if (endpoint is Inet6Address) "[${endpoint.hostAddress}]" else endpoint.hostAddress
        val peer = buildString {
            appendLine("replace_peers=true") // replace any existing peers
            appendLine("public_key=${hex(profile.publicKey.orEmpty())}")
            appendLine("endpoint=$epIp:$port")
            appendLine("persistent_keepalive_interval=${p["keepalive"] ?: "25"}")
            appendLine("allowed_ip=0.0.0.0/0")
            appendLine("allowed_ip=::/0")
        }

        val owned = tun.dup().detachFd()
        val h = Awg.turnOn(owned, uapi)
        try {
            protectSockets(service, h)
            Awg.set(h, peer)
        } catch (e: Exception) {
            Awg.turnOff(h)
            throw e
        }
        handle = h
        lastStats = 0L to 0L
        LogUtil.i("", "AWG: started ${profile.remarks} -> $epIp:$port")
    }

    @Synchronized
    fun stop() {
        val h = handle
        if (h > 0) {
            handle = -1
            try {
                Awg.turnOff(h)
            } catch (e: Exception) {
                LogUtil.e("", "AWG: stop failed", e)
            }
            LogUtil.i("", "AWG: stopped")
        }
    }

    /**
     * Rebind the AWG engine's UDP sockets after a network change and protect the new socket fds again
     * (like in start). No-op without a handle.
     */
    @Synchronized
    fun rebind(service: VpnService) {
        val h = handle
        if (h <= 0) return
        try {
            Awg.rebind(h)
            protectSockets(service, h)
            LogUtil.i("", "AWG: rebind after network change")
        } catch (e: Exception) {
            LogUtil.w("", "AWG: rebind failed", e)
        }
    }

    /** Excludes the engine's UDP sockets from the VPN; failing to protect the IPv4 socket is an error. */
    private fun protectSockets(service: VpnService, h: Int) {
        val v4 = Awg.socketV4(h)
        val v6 = Awg.socketV6(h)
        if (v4 >= 0 && !service.protect(v4)) error("")
        if (v6 >= 0) service.protect(v6)
    }

    /** Snapshot of (totalRx, totalTx, lastHandshakeEpochSec) from engine status; null if not running. */
    private fun status(): Triple<Long, Long, Long>? {
        val h = handle.takeIf { it > 0 } ?: return null
        var rx = 0L; var tx = 0L; var hs = 0L
        Awg.status(h).lineSequence().forEach { line ->
            val kv = line.split(' ', limit = 2)
            if (kv.size != 2) return@forEach
            when (kv[0]) {
                "rx_bytes" -> rx += kv[1].toLongOrNull() ?: 0L
                "tx_bytes" -> tx += kv[1].toLongOrNull() ?: 0L
                "last_handshake_time_sec" -> hs = maxOf(hs, kv[1].toLongOrNull() ?: 0L)
            }
        }
        return Triple(rx, tx, hs)
    }

    /** Traffic since the last call as (tx, rx) deltas, never negative. */
    @Volatile private var lastStats = 0L to 0L

    @Synchronized
    fun trafficDelta(): Pair<Long, Long>? {
        val (rx, tx, _) = status() ?: return null
        val (prevRx, prevTx) = lastStats
        lastStats = rx to tx
        return (tx - prevTx).coerceAtLeast(0) to (rx - prevRx).coerceAtLeast(0)
    }

    /**
     * AWG reachability: GET [url] through the established AWG TUN and return the elapsed time.
     * Throws on any failure (including when the tunnel is not running); the message then includes
     * the age of the last handshake.
     */
    fun measureDelay(url: String): Long {
        if (!isRunning()) error("")
        val start = SystemClock.elapsedRealtime()
        val conn = URL(url).openConnection() as HttpURLConnection
        val end = try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            val code = conn.responseCode
            if (code != 204 && code != 200) error("HTTP $code")
            SystemClock.elapsedRealtime()
        } catch (e: Exception) {
            val (_, _, hs) = status() ?: Triple(0L, 0L, 0L)
            val hint = if (hs > 0) "${(System.currentTimeMillis() / 1000) - hs} \u0441 \u043d\u0430\u0437\u0430\u0434" else "\u043d\u0435 \u0431\u044b\u043b\u043e"
            throw IllegalStateException("${e.message ?: e.javaClass.simpleName}; handshake: $hint", e)
        } finally {
            conn.disconnect()
        }
        return end - start
    }

    private fun hex(base64Key: String): String {
        val bytes = Base64.decode(base64Key.trim(), Base64.NO_WRAP)
        require(bytes.size == 32) { "" }
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
