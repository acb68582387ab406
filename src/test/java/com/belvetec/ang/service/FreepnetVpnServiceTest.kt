package com.belvetec.ang.service

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import awg.ShadowAwg
import com.belvetec.ang.AppConfig
import com.belvetec.ang.Browser
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.handler.FreepnetAwgManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ServiceManager
import com.belvetec.ang.stub.FreepnetApiStub
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import tun2socks.Tun2Socks
import vpn.ShadowVpnBuilder
import xray.XrayCore

/** Connect, disconnect, restart and server tests through ServiceManager and the VPN service, after a login. */
@RunWith(RobolectricTestRunner::class)
class FreepnetVpnServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<FreepnetVpnService>? = null
    private lateinit var token: String
    private lateinit var servers: Map<EConfigType, String>

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        FreepnetApiStub.start()
        FreepnetApiStub.reset()
        Browser.logIn()
        token = FreepnetAccountManager.currentToken()!!
        FreepnetAccountManager.syncSubscription(FreepnetAccountManager.fetchAccount())
        servers = MmkvManager.decodeServerList(FreepnetAccountManager.SUBSCRIPTION_ID)
            .associateBy { MmkvManager.decodeServerConfig(it)!!.configType }
        ShadowVpnBuilder.allowedApplications.clear()
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /** Runs the service for the intent ServiceManager sent, as the system would, and waits for it to settle. */
    private fun runService(done: () -> Boolean = { ServiceManager.status.value != context.getString(R.string.connection_connecting) }) {
        val intent = shadowOf(context).nextStartedService
        service = (service ?: Robolectric.buildService(FreepnetVpnService::class.java).create()).withIntent(intent)
        service!!.startCommand(0, 1)
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(done())
    }

    private fun connect(type: EConfigType) {
        MmkvManager.setSelectServer(servers.getValue(type))
        assertTrue(ServiceManager.startVService(context))
        runService()
    }

    @Test
    fun vlessInProxyModeStartsCoreWithFreepnetRoutingRestartsAndStops() {
        MmkvManager.encodeSettings(AppConfig.PREF_MODE, "PROXY")
        connect(EConfigType.VLESS)

        assertTrue(ServiceManager.isRunning.value)
        assertEquals(context.getString(R.string.connection_connected), ServiceManager.status.value)
        val config = JsonParser.parseString(XrayCore.config).asJsonObject
        val rules = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }
        // FreepnetDirect's rule; FreepnetRuRouting gives none while its IP_DAT is empty.
        assertEquals("""["full:www.service.example"]""", rules.single { it["outboundTag"].asString == "direct" }["domain"].toString())
        val proxy = config.getAsJsonArray("outbounds")[0].asJsonObject
        val server = proxy.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(FreepnetApiStub.VLESS_UUID, server.getAsJsonArray("users")[0].asJsonObject["id"].asString)
        assertEquals("reality", proxy.getAsJsonObject("streamSettings")["security"].asString)
        assertEquals(10808, config.getAsJsonArray("inbounds")[0].asJsonObject["port"].asInt)
        // PROXY mode: no TUN for the core, no tun2socks.
        assertTrue(XrayCore.tunFd == -1 && Tun2Socks.config == null)

        MmkvManager.encodeSettings(AppConfig.PREF_SOCKS_PORT, "20808")
        ServiceManager.restartVService(context)
        runService()
        assertTrue(ServiceManager.isRunning.value && XrayCore.config!!.contains("\"port\":20808"))

        ServiceManager.stopVService(context)
        runService { ServiceManager.status.value.isEmpty() }
        assertFalse(XrayCore.isRunning)
        assertFalse(ServiceManager.isRunning.value)
    }

    @Test
    fun vpnModeRunsVlessThroughTun2socksButStopsAwgAtRoutesWhileHostsIsEmptied() {
        MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, "${context.packageName},org.not.installed")
        val tunnels = ShadowAwg.tunnels.size
        connect(EConfigType.AMNEZIAWG)

        assertEquals(FreepnetAwgManager.publicKey(), FreepnetApiStub.registeredKey(token))
        assertEquals(listOf(context.packageName), ShadowVpnBuilder.allowedApplications)
        // FreepnetDirect.HOSTS is emptied: "" resolves to 127.0.0.1, and the platform refuses the loopback
        // routes excludeRoutes makes around it, so the TUN is never built and the engine never starts.
        assertFalse(ServiceManager.isRunning.value)
        assertEquals(context.getString(R.string.connection_failed, "Bad address"), ServiceManager.status.value)
        assertEquals(tunnels, ShadowAwg.tunnels.size)

        // VLESS: the TUN goes to tun2socks (the default), which feeds the core's SOCKS inbound.
        connect(EConfigType.VLESS)
        assertTrue(ServiceManager.isRunning.value && XrayCore.isRunning)
        assertTrue(Tun2Socks.config!!.contains("10808"))
    }

    @Test
    fun serverTestsGiveDelays() {
        val web = HttpServer.create(InetSocketAddress("127.0.0.3", 0), 0).apply {
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val vlessPort = ServerSocket(8443, 1, InetAddress.getByName(FreepnetApiStub.ip))
        try {
            MmkvManager.encodeSettings(AppConfig.PREF_DELAY_TEST_URL, "http://127.0.0.3:${web.address.port}/generate_204")
            val awg = servers.getValue(EConfigType.AMNEZIAWG)
            val vless = servers.getValue(EConfigType.VLESS)
            runBlocking {
                // Not connected: the selected VLESS server through the core.
                MmkvManager.setSelectServer(vless)
                val delay = ServiceManager.testCurrentServer(context)
                assertTrue(delay >= 0)
                assertEquals(context.getString(R.string.connection_test_delay, delay), ServiceManager.status.value)
                // TCP test reaches the VLESS port; the AWG server takes no TCP.
                val tcp = ServiceManager.testServers(context, listOf(awg, vless), real = false)
                assertTrue(tcp.getValue(vless) >= 0 && tcp.getValue(awg) == -1L)
                assertEquals(tcp.getValue(vless), MmkvManager.decodeServerTestDelayMillis(vless))
                // Real test: through the core.
                assertTrue(ServiceManager.testServers(context, listOf(vless), real = true).getValue(vless) >= 0)

                web.stop(0)
                assertEquals(-1L, ServiceManager.testCurrentServer(context))
                assertEquals(context.getString(R.string.connection_test_fail), ServiceManager.status.value)
            }
        } finally {
            web.stop(0)
            vlessPort.close()
        }
    }
}
