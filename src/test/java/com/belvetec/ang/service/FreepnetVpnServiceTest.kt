/*
 * Drives the VPN service as the system would, after a login against FreepnetApiStub. Each test
 * stores settings, selects a server from the synced subscription and calls ServiceManager. It then
 * replays the started-service intent into a Robolectric service controller and polls
 * ServiceManager.status until the status settles. Results are read from XrayCore, Tun2Socks,
 * ShadowAwg and the private fields of the builder ShadowVpnBuilder last saw established. One
 * controller serves every connect in a test, so restart and stop reach the same service, and
 * tearDown destroys it. Delay tests run against a local HTTP server that answers 204.
 */
package com.belvetec.ang.service

import android.app.Application
import android.content.Context
import android.net.LinkAddress
import android.net.RouteInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import awg.ShadowAwg
import com.android.internal.net.VpnConfig
import com.belvetec.ang.AppConfig
import com.belvetec.ang.Browser
import com.belvetec.ang.R
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.FreepnetAccountManager
import com.belvetec.ang.handler.FreepnetAwgManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ServiceManager
import com.belvetec.ang.stub.FreepnetApiStub
import com.belvetec.ang.ui.settings.SettingsActivity
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers.getField
import tun2socks.Tun2Socks
import vpn.ShadowVpnBuilder
import xray.XrayCore

/** Connect, disconnect, restart and server tests through ServiceManager and the VPN service, after a login. */
@RunWith(RobolectricTestRunner::class)
class FreepnetVpnServiceTest {
    /**
     * An empty compose rule, because activities here are started with ActivityScenario and not by
     * the rule.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Null until the first runService. It is then reused so later intents reach the same service
     * instance.
     */
    private var service: ServiceController<FreepnetVpnService>? = null
    /**
     * The session token from setUp's login. The AWG test uses it to look up the key the stub
     * registered.
     */
    private lateinit var token: String
    /**
     * Server guids keyed by config type. If two servers shared a type, associateBy would keep the
     * later one.
     */
    private lateinit var servers: Map<EConfigType, String>

    @Before
    fun setUp() {
        // Lets code that enqueues WorkManager work run against the synchronous test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        FreepnetApiStub.start()
        // Clears state a previous test left in the stub, such as paid, trial or revoked tokens.
        FreepnetApiStub.reset()
        Browser.logIn()
        token = FreepnetAccountManager.currentToken()!!
        // Downloads the account and stores its servers under SUBSCRIPTION_ID, so the lookup below
        // has a server of each type to select.
        FreepnetAccountManager.syncSubscription(FreepnetAccountManager.fetchAccount())
        servers = MmkvManager.decodeServerList(FreepnetAccountManager.SUBSCRIPTION_ID)
            .associateBy { MmkvManager.decodeServerConfig(it)!!.configType }
        // These lists belong to the shadow class and not to a builder, so they would carry over
        // from the previous test unless cleared.
        ShadowVpnBuilder.allowedApplications.clear()
        ShadowVpnBuilder.disallowedApplications.clear()
    }

    @After
    fun tearDown() {
        // The controller is null when a test never started the service, for example the delay
        // test.
        service?.destroy()
    }

    /** Runs the service for the intent ServiceManager sent, as the system would, and waits for it to settle. */
    private fun runService(done: () -> Boolean = { ServiceManager.status.value != context.getString(R.string.connection_connecting) }) {
        // Robolectric only records startService calls. This pops the oldest recorded intent so it
        // can be delivered by hand.
        val intent = shadowOf(context).nextStartedService
        // The first call creates the service. Later calls only swap the intent, as a running
        // service would receive a new start command.
        service = (service ?: Robolectric.buildService(FreepnetVpnService::class.java).create()).withIntent(intent)
        service!!.startCommand(0, 1)
        // Polls every 20 ms for up to 15 s. The default condition waits until the status is no
        // longer connecting.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        // Checked again after the loop, so a timeout fails the test instead of passing on.
        assertTrue(done())
    }

    private fun connect(type: EConfigType) {
        MmkvManager.setSelectServer(servers.getValue(type))
        // startVService returns whether it sent a start intent. A false result would leave nothing
        // for runService to pop.
        assertTrue(ServiceManager.startVService(context))
        runService()
    }

    @Test
    fun vlessInProxyModeStartsCoreWithFreepnetRoutingRestartsAndStops() {
        // PROXY mode: the core listens on local ports and no TUN is built.
        MmkvManager.encodeSettings(AppConfig.PREF_MODE, "PROXY")
        connect(EConfigType.VLESS)

        assertTrue(ServiceManager.isRunning.value)
        assertEquals(context.getString(R.string.connection_connected), ServiceManager.status.value)
        // The JSON the service last handed to XrayCore.
        val config = JsonParser.parseString(XrayCore.config).asJsonObject
        val rules = config.getAsJsonObject("routing").getAsJsonArray("rules").map { it.asJsonObject }
        // FreepnetDirect's rule; FreepnetRuRouting gives none while its IP_DAT is empty.
        assertEquals("""["full:www.service.example"]""", rules.single { it["outboundTag"].asString == "direct" }["domain"].toString())
        // The first outbound is the selected server. Its vnext entry carries the VLESS user id
        // that FreepnetApiStub handed out.
        val proxy = config.getAsJsonArray("outbounds")[0].asJsonObject
        val server = proxy.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject
        assertEquals(FreepnetApiStub.VLESS_UUID, server.getAsJsonArray("users")[0].asJsonObject["id"].asString)
        assertEquals("reality", proxy.getAsJsonObject("streamSettings")["security"].asString)
        // The SOCKS inbound's port before PREF_SOCKS_PORT is set below.
        assertEquals(10808, config.getAsJsonArray("inbounds")[0].asJsonObject["port"].asInt)
        // PROXY mode: no TUN for the core, no tun2socks.
        assertTrue(XrayCore.tunFd == -1 && Tun2Socks.config == null)

        // Restarting after changing the port shows the config is rebuilt from settings: the new
        // core config carries 20808.
        MmkvManager.encodeSettings(AppConfig.PREF_SOCKS_PORT, "20808")
        ServiceManager.restartVService(context)
        runService()
        assertTrue(ServiceManager.isRunning.value && XrayCore.config!!.contains("\"port\":20808"))

        ServiceManager.stopVService(context)
        // Stopping clears the status to an empty string, so the wait looks for that instead of a
        // non-connecting status.
        runService { ServiceManager.status.value.isEmpty() }
        assertFalse(XrayCore.isRunning)
        assertFalse(ServiceManager.isRunning.value)
    }

    /** The TUN the service asked for last: its config (MTU, DNS, proxy), addresses and routes. */
    private fun tun(): Triple<VpnConfig, List<LinkAddress>, List<RouteInfo>> = ShadowVpnBuilder.established!!.let {
        // getField reads the builder's private fields by reflection. The field types are inferred
        // from the Triple's declared types.
        Triple(getField(it, "mConfig"), getField(it, "mAddresses"), getField(it, "mRoutes"))
    }

    /**
     * Turns base64 into lowercase hex, two digits per byte. For example, AAE= decodes to bytes
     * 0x00, 0x01 and gives 0001. Java's %x adds 256 to a negative Byte, so -1 prints as ff.
     */
    private fun hex(base64: String) = Base64.getDecoder().decode(base64).joinToString("") { "%02x".format(it) }

    @Test
    fun vpnModeRunsAwgOnItsTunAndVlessThroughTun2socks() {
        // Asks for this app and a package that is not installed. Only this app reaches
        // allowedApplications, as asserted below.
        MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, "${context.packageName},org.not.installed")
        // The TUN over all of IPv4. FreepnetDirect.HOSTS is emptied, so the site's own addresses are not left out of it.
        MmkvManager.encodeSettings(AppConfig.PREF_VPN_BYPASS_LAN, "2")
        connect(EConfigType.AMNEZIAWG)

        // Connecting registers the app's AWG public key with the server under this session's token
        // before the tunnel comes up.
        assertEquals(FreepnetAwgManager.publicKey(), FreepnetApiStub.registeredKey(token))
        assertEquals(listOf(context.packageName), ShadowVpnBuilder.allowedApplications)
        assertTrue(ServiceManager.isRunning.value)
        assertEquals(context.getString(R.string.connection_connected), ServiceManager.status.value)
        val engine = ShadowAwg.last()!!
        // The engine gets the private key in hex, not base64, and the jc=4 value comes from the
        // server's link parameters.
        assertTrue(engine.config.contains("private_key=${hex(FreepnetAwgManager.privateKey())}\n") && engine.config.contains("jc=4\n"))
        // The peer block pairs the server's key, again in hex, with the stub's address and the
        // link's port 51820.
        assertTrue(engine.peer.contains("public_key=${hex(FreepnetApiStub.AWG_SERVER_KEY)}\nendpoint=${FreepnetApiStub.ip}:51820\n"))
        val (config, addresses, routes) = tun()
        assertEquals(listOf("10.8.0.2/32"), addresses.map { it.toString() })
        assertEquals(1280 to listOf("1.1.1.1"), config.mtu to config.dnsServers)
        // Routing all of IPv4 must still leave loopback addresses out of the TUN routes.
        assertTrue(routes.isNotEmpty() && routes.none { it.destination.address.isLoopbackAddress })

        ServiceManager.stopVService(context)
        runService { ServiceManager.status.value.isEmpty() }
        // Stopping the service turns the AWG engine off.
        assertFalse(engine.on)

        // VLESS: the TUN goes to tun2socks (the default), which feeds the core's SOCKS inbound; with no
        // per-app list the app itself stays outside the TUN.
        MmkvManager.encodeSettings(AppConfig.PREF_PER_APP_PROXY_SET, "")
        MmkvManager.encodeSettings(AppConfig.PREF_VPN_INTERFACE_ADDRESS_CONFIG_INDEX, "3")
        connect(EConfigType.VLESS)
        assertTrue(ServiceManager.isRunning.value && XrayCore.isRunning)
        // tun2socks is pointed at the core's SOCKS port 10808, the port the VLESS inbound had in
        // PROXY mode.
        assertTrue(Tun2Socks.config!!.contains("10808"))
        // With an empty per-app list, this app is put on the disallowed list instead.
        assertEquals(listOf(context.packageName), ShadowVpnBuilder.disallowedApplications)
        assertEquals(listOf("172.31.0.1/30"), tun().second.map { it.toString() })
    }

    @Test
    fun settingsScreenChoicesReachTheConfigAndTunOfTheNextConnect() {
        // The screen shows "Dynamic SOCKS port" only in proxy mode with proxy sharing on; this connect is in VPN mode.
        MmkvManager.encodeSettings(AppConfig.PREF_DYNAMIC_SOCKS_PORT, true)
        // The clicks below change stored settings, which the next connect reads.
        val screen = ActivityScenario.launch(SettingsActivity::class.java)
        // Scrolls the matched node into view first, because the settings list is longer than the
        // screen.
        fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
        click("Use HevTun") // off: the core serves the TUN itself
        // Each click flips one switch from its stored value.
        listOf("Local DNS", "Fake DNS", "Append HTTP proxy", "Enable local SOCKS proxy", "Bypass LAN").forEach(::click)
        // Several nodes read exactly Bypass, and the last one is the one tapped.
        rule.onAllNodesWithText("Bypass").onLast().performClick()
        click("Fragment")
        click("Enable fragment")
        // Replaces the field's text so the stored max split becomes exactly 3-5.
        rule.onNodeWithText("Fragment max split").performScrollTo().performTextReplacement("3-5")
        screen.close()

        connect(EConfigType.VLESS)
        // HevTun is off, so the core is handed the TUN descriptor itself.
        assertTrue(ServiceManager.isRunning.value && XrayCore.tunFd != -1)
        val config = JsonParser.parseString(XrayCore.config).asJsonObject
        // No SOCKS listener; the HTTP one on the port after a free one, which the TUN's proxy names.
        val http = config.getAsJsonArray("inbounds").single().asJsonObject
        assertEquals("http", http["tag"].asString)
        // The HTTP inbound must not sit on 10809, because the dynamic SOCKS port setting moves it.
        assertTrue(http["port"].asInt != 10809)
        // The TUN's HTTP proxy must name the same port the core listens on.
        assertEquals(http["port"].asInt, tun().first.proxyInfo.port)
        // DNS queries go to the core's DNS, which answers from the fake pool first.
        assertEquals("fakedns", config.getAsJsonObject("dns").getAsJsonArray("servers")[0].asString)
        assertTrue(config.has("fakedns"))
        val dnsRule = config.getAsJsonObject("routing").getAsJsonArray("rules")[0].asJsonObject
        // The first routing rule sends port 53 traffic to dns-out, whose protocol is dns.
        assertEquals("53" to "dns-out", dnsRule["port"].asString to dnsRule["outboundTag"].asString)
        val outbounds = config.getAsJsonArray("outbounds").map { it.asJsonObject }
        assertEquals("dns", outbounds.single { it["tag"].asString == "dns-out" }["protocol"].asString)
        val fragment = outbounds.single { it["tag"].asString == "fragment" }.getAsJsonObject("settings").getAsJsonObject("fragment")
        // The fragment outbound carries the max split typed on the screen.
        assertEquals("3-5", fragment["maxSplit"].asString)
        val lan = InetAddress.getByName("192.168.1.1")
        assertTrue(tun().third.none { it.destination.contains(lan) })
    }

    @Test
    fun serverTestsGiveDelays() {
        // Port 0 binds a free port, which is read back through web.address.port.
        val web = HttpServer.create(InetSocketAddress("127.0.0.3", 0), 0).apply {
            // A length of -1 sends headers with no body, as a 204 needs.
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        try {
            MmkvManager.encodeSettings(AppConfig.PREF_DELAY_TEST_URL, "http://127.0.0.3:${web.address.port}/generate_204")
            val awg = servers.getValue(EConfigType.AMNEZIAWG)
            val vless = servers.getValue(EConfigType.VLESS)
            runBlocking {
                // Not connected: the selected VLESS server through the core.
                MmkvManager.setSelectServer(vless)
                // Without a running service, the current-server test runs the selected VLESS
                // server through the core and puts the delay in the status text.
                val delay = ServiceManager.testCurrentServer(context)
                assertTrue(delay >= 0)
                assertEquals(context.getString(R.string.connection_test_delay, delay), ServiceManager.status.value)
                // TCP test reaches the VLESS port; the AWG server takes no TCP.
                val tcp = ServiceManager.testServers(context, listOf(awg, vless), real = false)
                // A TCP test on the AWG server gives -1, because nothing takes TCP at its port.
                assertTrue(tcp.getValue(vless) >= 0 && tcp.getValue(awg) == -1L)
                // The TCP result is also stored per server.
                assertEquals(tcp.getValue(vless), MmkvManager.decodeServerTestDelayMillis(vless))
                // Real test: through the core, whose outbound server must answer.
                assertTrue(ServiceManager.testServers(context, listOf(vless), real = true).getValue(vless) >= 0)
                // Stores a copy of the VLESS server with port 1 and keeps the guid it is stored
                // under. The test expects no answer there, so the real test gives -1.
                val moved = MmkvManager.encodeServerConfig("", MmkvManager.decodeServerConfig(vless)!!.copy(serverPort = "1"))
                assertEquals(-1L, ServiceManager.testServers(context, listOf(moved), real = true).getValue(moved))

                // Once the 204 endpoint is gone, the current-server test fails, returns -1 and
                // shows the failure status.
                web.stop(0)
                assertEquals(-1L, ServiceManager.testCurrentServer(context))
                assertEquals(context.getString(R.string.connection_test_fail), ServiceManager.status.value)
            }
        } finally {
            // Also stops the server when an assertion threw before the stop above.
            web.stop(0)
        }
    }
}
