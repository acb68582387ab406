package com.belvetec.ang.service

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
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
        private const val TAG = "com.freepnet.vpn"
        private const val SPEED_INTERVAL_MS = 1000L

        /** TUN addresses of the Xray path, chosen by the interface-address setting. */
        private val VPN_ADDRESSES = listOf("10.10.14.1" to 30, "10.1.0.1" to 30, "172.19.0.1" to 30)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var tun: ParcelFileDescriptor? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var speedJob: Job? = null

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

    override fun onRevoke() {
        onStartCommand(Intent(ACTION_STOP), 0, 0)
    }

    override fun onDestroy() {
        scope.cancel()
        disconnect()
        // A failure keeps its status line; a running connection ends here.
        if (ServiceManager.isRunning.value) ServiceManager.update(false, "")
        super.onDestroy()
    }

    private fun connect() {
        try {
            val profile = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
                ?: error("no server selected")
            val vpn = SettingsManager.isVpnMode()
            if (vpn && AwgTunnel.isAwg(profile)) startAwg(profile) else startXray(profile, vpn)
            ServiceManager.update(true, getString(R.string.connection_connected))
        } catch (e: Exception) {
            LogUtil.e(TAG, "Connect failed", e)
            disconnect()
            ServiceManager.update(false, getString(R.string.connection_failed, e.message ?: e.javaClass.simpleName))
            FreepnetLogUploader.sendSoon(this)
            stopSelf()
        }
    }

    private fun startAwg(profile: ProfileItem) {
        AwgTunnel.resolveEndpoint(profile)
        if (!FreepnetAwgManager.ensureRegistered()) LogUtil.w(TAG, "AWG key not registered now")
        val (ip, prefix) = AwgTunnel.interfaceAddress(profile)
        val routes = FreepnetDirect.excludeRoutes(listOf("0.0.0.0/0"), FreepnetDirect.resolveIpv4())
        val builder = tunBuilder(profile, AwgTunnel.mtu(profile), ip, prefix, AwgTunnel.dnsServers(profile), routes)
        AwgTunnel.start(this, profile, establish(builder))
        watchNetwork()
        if (MmkvManager.decodeSettingsBool(AppConfig.PREF_SPEED_ENABLED, false)) showSpeed()
    }

    private fun startXray(profile: ProfileItem, vpn: Boolean) {
        val config = V2rayConfigManager.genConfig(this, profile)
        if (!vpn) {
            XrayCore.start(config)
            return
        }
        val (ip, prefix) = VPN_ADDRESSES.getOrElse(
            MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_INTERFACE_ADDRESS_CONFIG_INDEX)?.toIntOrNull() ?: 0
        ) { VPN_ADDRESSES[0] }
        val mtu = MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_MTU)?.toIntOrNull() ?: 1500
        val dns = MmkvManager.decodeSettingsString(AppConfig.PREF_VPN_DNS).orEmpty()
            .ifBlank { AppConfig.DNS_VPN }.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // The core's routing sends the FreePnet site direct (FreepnetDirect.routingRule), so the TUN takes it all.
        val fd = establish(tunBuilder(profile, mtu, ip, prefix, dns, listOf("0.0.0.0" to 0))).fd
        if (MmkvManager.decodeSettingsBool(AppConfig.PREF_USE_HEVTUN, true)) {
            XrayCore.start(config)
            Tun2Socks.start(fd, V2rayConfigManager.genTun2SocksConfig(mtu))
        } else {
            XrayCore.start(config, fd)
        }
    }

    /** TUN over [routes], for the per-app selection if one is set. */
    private fun tunBuilder(
        profile: ProfileItem, mtu: Int, ip: String, prefix: Int, dns: List<String>, routes: List<Pair<String, Int>>,
    ): Builder {
        val builder = Builder().setSession(profile.remarks).setMtu(mtu).addAddress(InetAddress.getByName(ip), prefix)
        dns.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        MmkvManager.decodeSettingsString(AppConfig.PREF_PER_APP_PROXY_SET).orEmpty().split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }.forEach { pkg ->
                try {
                    builder.addAllowedApplication(pkg)
                } catch (e: PackageManager.NameNotFoundException) {
                    LogUtil.w(TAG, "Per-app: $pkg is not installed")
                }
            }
        routes.forEach { (net, len) -> builder.addRoute(InetAddress.getByName(net), len) }
        return builder
    }

    private fun establish(builder: Builder): ParcelFileDescriptor =
        (builder.establish() ?: StandInTun.open(this)).also { tun = it }

    /** Rebinds the AWG sockets whenever a non-VPN network becomes available. */
    private fun watchNetwork() {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                AwgTunnel.rebind(this@FreepnetVpnService)
            }
        }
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
                val (tx, rx) = AwgTunnel.trafficDelta() ?: break
                ServiceManager.update(
                    true,
                    getString(R.string.connection_speed, connected, tx.toTrafficString(), rx.toTrafficString())
                )
            }
        }
    }

    private fun disconnect() {
        speedJob?.cancel()
        speedJob = null
        networkCallback?.let {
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
