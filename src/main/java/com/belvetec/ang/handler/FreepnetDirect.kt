/*
 * Gives a routing rule that sends the listed domains to the direct outbound. It resolves the
 * listed hosts to IPv4 addresses within a time limit, falling back to the last good result. It
 * splits base CIDR ranges into subnets that cover everything except given addresses. Resolution
 * and splitting are independent; excludeRoutes takes addresses of the type resolveIpv4 returns.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.util.LogUtil
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Принудительный прямой (direct) выход для сайта сервиса: правило routing и
 * IPv4-адреса его хостов для исключения из маршрутов.
 */
object FreepnetDirect {

    /** Домены, для которых всегда direct. */
    val DOMAINS = listOf("full:www.service.example")

    /** Хосты, чьи IPv4-адреса резолвятся для route-exclude. */
    val HOSTS = listOf("")

    /** Правило routing: DOMAINS → direct. */
    fun routingRule(): V2rayConfig.RoutingBean.RulesBean = V2rayConfig.RoutingBean.RulesBean(
        domain = DOMAINS,
        outboundTag = "direct"
    )

    /**
     * Holds the last non-empty resolution as comma-separated dotted addresses.
     */
    private const val KEY_CACHE = "freepnet_direct_www_ips"
    private const val RESOLVE_TIMEOUT_MS = 3_000L

    /**
     * IPv4-адреса HOSTS для route-exclude. Синхронно с таймаутом,
     * с fallback на последнее удачное значение.
     */
    fun resolveIpv4(): List<Inet4Address> {
        // The lookup runs on its own thread so the get call below can give up after
        // RESOLVE_TIMEOUT_MS. shutdownNow in finally releases that thread on success, failure or
        // timeout.
        val pool = Executors.newSingleThreadExecutor()
        val fresh = try {
            pool.submit<List<Inet4Address>> {
                HOSTS.flatMap { host ->
                    try {
                        InetAddress.getAllByName(host).filterIsInstance<Inet4Address>()
                    } catch (e: Exception) {
                        LogUtil.w("", "FreePnet direct: resolve $host failed", e)
                        emptyList()
                    }
                }.distinct()
            }.get(RESOLVE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            LogUtil.w("", "FreePnet direct: resolve timeout", e)
            emptyList()
        } finally {
            pool.shutdownNow()
        }
        // Only a non-empty result overwrites the cache, so a timeout or empty lookup keeps the
        // previous addresses. Cached entries that fail to parse are dropped.
        if (fresh.isNotEmpty()) {
            MmkvManager.encodeSettings(KEY_CACHE, fresh.joinToString(",") { it.hostAddress ?: "" })
            return fresh
        }
        return MmkvManager.decodeSettingsString(KEY_CACHE).orEmpty()
            .split(',').filter { it.isNotBlank() }
            .mapNotNull { runCatching { InetAddress.getByName(it) as? Inet4Address }.getOrNull() }
    }

    /**
     * Раскладывает CIDR из base на подсети так, чтобы исключить адреса excluded.
     * Возвращает пары (адрес сети, длина префикса).
     */
    fun excludeRoutes(base: List<String>, excluded: List<Inet4Address>): List<Pair<String, Int>> {
        val ips = excluded.map { toLong(it.address) }
        val out = ArrayList<Pair<String, Int>>()
        fun split(net: Long, prefix: Int) {
            val size = (1L shl (32 - prefix))
            if (ips.none { it >= net && it < net + size }) {
                out.add(Pair(toIp(net), prefix))
                return
            }
            if (prefix == 32) return
            split(net, prefix + 1)
            split(net + size / 2, prefix + 1)
        }
        for (cidr in base) {
            // Each entry must be "a.b.c.d/n"; without a slash the destructuring throws.
            val (ip, len) = cidr.split('/')
            val prefix = len.toInt()
            val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
            split(toLong(InetAddress.getByName(ip).address) and mask, prefix)
        }
        return out
    }

    /**
     * Each signed byte is masked with 0xFF, so 192 stored as -64 becomes 192 again. toIp reverses
     * this packing.
     */
    private fun toLong(b: ByteArray): Long =
        ((b[0].toLong() and 0xFF) shl 24) or ((b[1].toLong() and 0xFF) shl 16) or
            ((b[2].toLong() and 0xFF) shl 8) or (b[3].toLong() and 0xFF)

    private fun toIp(v: Long) =
        "${(v shr 24) and 0xFF}.${(v shr 16) and 0xFF}.${(v shr 8) and 0xFF}.${v and 0xFF}"
}
