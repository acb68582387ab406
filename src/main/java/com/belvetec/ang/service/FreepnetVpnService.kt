/*
 * Runs the VPN connection. onStartCommand handles every start or stop on an IO coroutine under one
 * mutex, and always tears down the previous connection before connect builds the next. connect
 * chooses the tunnel from the selected profile and mode; startAwg and startXray build a TUN
 * through tunBuilder and establish, then start their engines. The fields tun, networkCallback and
 * speedJob hold what a running connection owns. disconnect releases each one and resets it to
 * null, so it can run any number of times.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.belvetec.ang.AppConfig
import com.belvetec.ang.R
import com.belvetec.ang.core.AwgTunnel
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.handler.FreepnetAwgManager
import com.belvetec.ang.handler.FreepnetDirect
import com.belvetec.ang.handler.FreepnetLogUploader
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ServiceManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.util.LogUtil
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tun.StandInTun
import tun2socks.Tun2Socks
import xray.XrayCore

/**
 * The app's VPN service. For the selected server it runs an AmneziaWG tunnel (AWG profile in VPN mode) or
 * the Xray core with the config from [V2rayConfigManager], its TUN going to tun2socks or the core.
 * State and status line go to [ServiceManager].
 */
class FreepnetVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.belvetec.ang.action.START"
        const val ACTION_STOP = "com.belvetec.ang.action.STOP"
        private const val SPEED_INTERVAL_MS = 1000L

        /** TUN addresses of the Xray path, by the interface-address setting (array vpn_interface_address). */
        private val VPN_ADDRESSES = listOf("10.10.14.1" to 30, "10.1.0.1" to 30, "10.0.0.1" to 30, "172.31.0.1" to 30)

        /** The IPv4 space less the LAN, link-local and loopback networks: the TUN's routes with "Bypass LAN". */
        private val ROUTES_BYPASS_LAN = listOf(
            "0.0.0.0/5", "8.0.0.0/7", "11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4", "32.0.0.0/3", "64.0.0.0/3",
            "96.0.0.0/4", "112.0.0.0/5", "120.0.0.0/6", "124.0.0.0/7", "126.0.0.0/8", "128.0.0.0/3", "160.0.0.0/5",
            "168.0.0.0/8", "169.0.0.0/9", "169.128.0.0/10", "169.192.0.0/11", "169.224.0.0/12", "169.240.0.0/13",
            "169.248.0.0/14", "169.252.0.0/15", "169.255.0.0/16", "170.0.0.0/7", "172.0.0.0/12", "172.32.0.0/11",
            "172.64.0.0/10", "172.128.0.0/9", "173.0.0.0/8", "174.0.0.0/7", "176.0.0.0/4", "192.0.0.0/9",
            "192.128.0.0/11", "192.160.0.0/13", "192.169.0.0/16", "192.170.0.0/15", "192.172.0.0/14",
            "192.176.0.0/12", "192.192.0.0/10", "193.0.0.0/8", "194.0.0.0/7", "196.0.0.0/6", "200.0.0.0/5",
            "208.0.0.0/4", "224.0.0.0/3",
        )
    }

    /**
     * SupervisorJob keeps one failed start from cancelling the scope. The IO dispatcher keeps
     * host-name lookups and engine starts off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A stop that arrives while a connect is running waits for it to finish, then tears it down.
     */
    private val lock = Mutex()
    private var tun: ParcelFileDescriptor? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var speedJob: Job? = null

    /**
     * Returns at once, and the work runs in the coroutine. Any intent other than ACTION_STOP,
     * including a null one, means connect. A second START while connected therefore reconnects
     * with the current selection. START_NOT_STICKY keeps the system from restarting the service
     * after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            lock.withLock {
                disconnect()
                if (intent?.action == ACTION_STOP) {
                    ServiceManager.update(false, "")
                    stopSelf()
                } else {
                    connect()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Goes through the same locked stop path as ACTION_STOP, so a revoke cannot interleave with a
     * connect.
     */
    override fun onRevoke() {
        onStartCommand(Intent(ACTION_STOP), 0, 0)
    }

    override fun onDestroy() {
        // Cancelling first keeps any queued start from running after this teardown.
        scope.cancel()
        disconnect()
        // A failure keeps its status line; a running connection ends here.
        if (ServiceManager.isRunning.value) ServiceManager.update(false, "")
        super.onDestroy()
    }

    private fun connect() {
        try {
            // With no selection this throws IllegalStateException("no server selected"), which the
            // catch below shows as the failure message.
            val profile = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
                ?: error("no server selected")
            val vpn = SettingsManager.isVpnMode()
            // AWG runs only in VPN mode. In proxy mode an AWG profile goes to startXray, where
            // genConfig rejects every type except VLESS.
            if (vpn && AwgTunnel.isAwg(profile)) startAwg(profile) else startXray(profile, vpn)
            // The connected status is set only after the start function returns without throwing.
            ServiceManager.update(true, getString(R.string.connection_connected))
        } catch (e: Exception) {
            LogUtil.e("com.freepnet.vpn", "Connect failed", e)
            // Releases whatever was set up before the failure, such as a TUN established before
            // the core failed to start.
            disconnect()
            ServiceManager.update(false, getString(R.string.connection_failed, e.message ?: e.javaClass.simpleName))
            FreepnetLogUploader.sendSoon(this)
            stopSelf()
        }
    }

    private fun startAwg(profile: ProfileItem) {
        AwgTunnel.resolveEndpoint(profile)
        // A failed registration is only logged, and the tunnel still starts.
        if (!FreepnetAwgManager.ensureRegistered()) LogUtil.w("com.freepnet.vpn", "AWG key not registered now")
        val (ip, prefix) = AwgTunnel.interfaceAddress(profile)
        val routes = FreepnetDirect.excludeRoutes(baseRoutes(), FreepnetDirect.resolveIpv4())
            // Loopback never goes through a TUN, and the platform refuses such routes.
            .filterNot { InetAddress.getByName(it.first).isLoopbackAddress }
        val builder = tunBuilder(profile, AwgTunnel.mtu(profile), ip, prefix, AwgTunnel.dnsServers(profile), routes)
        AwgTunnel.start(this, profile, establish(builder))
        // Registered after the tunnel starts, so each rebind finds a running tunnel.
        watchNetwork()
        // The speed line exists only on the AWG path, because it reads AwgTunnel.trafficDelta.
        if (MmkvManager.decodeSettingsBool(AppConfig.PREF_SPEED_ENABLED, false)) showSpeed()
    }

    private fun startXray(profile: ProfileItem, vpn: Boolean) {
        // Must run before genConfig and genTun2SocksConfig, which both read the port it sets.
        SettingsManager.pickSocksPort()
        val config = V2rayConfigManager.genConfig(this, profile)
        if (!vpn) {
            XrayCore.start(config)
            return
        }
        // A missing or non-numeric index gives 0. An index out of range, such as "7", also gives
        // the first entry.
        val (ip, prefix) = VPN_ADDRESSES.getOrElse(
            MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_INTERFACE_ADDRESS_CONFIG_INDEX)?.toIntOrNull() ?: 0
        ) { VPN_ADDRESSES[0] }
        // The MTU defaults to 1500 when the setting is missing or not a number.
        val mtu = MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_MTU)?.toIntOrNull() ?: 1500
        val dns = MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_DNS).orEmpty()
            .ifBlank { AppConfig.DNS_VPN }.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // The core's routing sends the FreePnet site direct (FreepnetDirect.routingRule), so the TUN leaves out none of it.
        val builder = tunBuilder(profile, mtu, ip, prefix, dns, FreepnetDirect.excludeRoutes(baseRoutes(), emptyList()))
        // Without a per-app list the app itself stays outside, so the core's own connections don't come back in.
        if (MmkvManager.decodeSettingsString(AppConfig.PREF_PER_APP_PROXY_SET).isNullOrBlank()) {
            // Reached only when no allowed apps were added, because a Builder that mixes allowed
            // and disallowed apps throws UnsupportedOperationException.
            builder.addDisallowedApplication(packageName)
        }
        // setHttpProxy exists only from API 29, so older devices skip it.
        if (MmkvManager.decodeSettingsBool(AppConfig.PREF_APPEND_HTTP_PROXY) && Build.VERSION.SDK_INT >= 29) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", SettingsManager.getHttpPort()))
        }
        // Only the descriptor number goes to the engines; tun keeps the ParcelFileDescriptor, so
        // disconnect closes it.
        val fd = establish(builder).fd
        // With hevtun, the core serves its SOCKS inbound and tun2socks forwards the TUN to it.
        // Without hevtun, the core reads the TUN itself.
        if (MmkvManager.decodeSettingsBool(AppConfig.PREF_USE_HEVTUN, true)) {
            XrayCore.start(config)
            Tun2Socks.start(fd, V2rayConfigManager.genTun2SocksConfig(mtu))
        } else {
            XrayCore.start(config, fd)
        }
    }

    /** All of IPv4, or without the LAN when the "Bypass LAN" setting says to bypass it. */
    private fun baseRoutes(): List<String> =
        if ((MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_BYPASS_LAN) ?: AppConfig.VPN_BYPASS_LAN_DEFAULT) == "1") {
            ROUTES_BYPASS_LAN
        } else {
            listOf("0.0.0.0/0")
        }

    /** TUN over [routes], for the per-app selection if one is set. */
    private fun tunBuilder(
        profile: ProfileItem, mtu: Int, ip: String, prefix: Int, dns: List<String>, routes: List<Pair<String, Int>>,
    ): Builder {
        // The session name is the profile's remarks.
        val builder = Builder().setSession(profile.remarks).setMtu(mtu).addAddress(InetAddress.getByName(ip), prefix)
        dns.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        MmkvManager.decodeSettingsString(AppConfig.PREF_PER_APP_PROXY_SET).orEmpty().split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }.forEach { pkg ->
                try {
                    // Throws NameNotFoundException for packages that are not installed; those are
                    // logged and skipped.
                    builder.addAllowedApplication(pkg)
                } catch (e: PackageManager.NameNotFoundException) {
                    LogUtil.w("com.freepnet.vpn", "Per-app: $pkg is not installed")
                }
            }
        routes.forEach { (net, len) -> builder.addRoute(InetAddress.getByName(net), len) }
        return builder
    }

    /**
     * When establish returns null, StandInTun.open supplies the descriptor instead. Either way it
     * is stored in tun so disconnect closes it.
     */
    private fun establish(builder: Builder): ParcelFileDescriptor =
        (builder.establish() ?: StandInTun.open(this)).also { tun = it }

    /** Rebinds the AWG sockets whenever a non-VPN network becomes available. */
    private fun watchNetwork() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                AwgTunnel.rebind(this@FreepnetVpnService)
            }
        }
        // NOT_VPN keeps this service's own TUN from triggering a rebind. The callback also fires
        // for networks already available at registration.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        getSystemService(ConnectivityManager::class.java)?.registerNetworkCallback(request, callback)
        networkCallback = callback
    }

    private fun showSpeed() {
        val connected = getString(R.string.connection_connected)
        speedJob = scope.launch {
            while (isActive) {
                delay(SPEED_INTERVAL_MS)
                // A null delta ends the loop, and the last status line stays as it was.
                val (tx, rx) = AwgTunnel.trafficDelta() ?: break
                ServiceManager.update(
                    true,
                    getString(R.string.connection_speed, connected, tx.toTrafficString(), rx.toTrafficString())
                )
            }
        }
    }

    /**
     * Stops all three engines whatever was started. The TUN is closed only after the engines that
     * read it have stopped.
     */
    private fun disconnect() {
        speedJob?.cancel()
        speedJob = null
        networkCallback?.let {
            // runCatching absorbs the IllegalArgumentException thrown when the callback is not
            // registered.
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        }
        networkCallback = null
        AwgTunnel.stop()
        Tun2Socks.stop()
        XrayCore.stop()
        runCatching { tun?.close() }
        tun = null
    }
}
