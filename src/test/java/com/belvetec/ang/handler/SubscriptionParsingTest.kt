package com.belvetec.ang.handler

import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.fmt.AmneziaWgFmt
import com.belvetec.ang.fmt.VlessFmt
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share-link parsers and the usage headers of a subscription. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionParsingTest {

    @Test
    fun amneziaWgLinkKeepsBase64KeyAndSetParamsOnly() {
        val p = AmneziaWgFmt.parse("awg://ab+c%2Fd%3D@vpn.service.example:51820?address=10.0.0.2/32&mtu=big&jc=4&s1=#Home")!!
        assertEquals("ab+c/d=", p.publicKey)
        assertEquals("vpn.service.example" to "51820", p.server to p.serverPort)
        assertEquals(AmneziaWgFmt.DEFAULT_MTU, p.mtu)
        assertEquals(mapOf("jc" to "4"), p.awgParams)
        assertEquals("Home", p.remarks)
    }

    @Test
    fun amneziaWgLinkWithoutPortOrAddressIsRejected() {
        assertNull(AmneziaWgFmt.parse("awg://key@vpn.service.example?address=10.0.0.2/32"))
        assertNull(AmneziaWgFmt.parse("awg://key@vpn.service.example:51820?dns=1.1.1.1"))
    }

    @Test
    fun vlessLinkFillsTransportAndSecurity() {
        val p = VlessFmt.parse("vless://uuid-1@[2001:db8::1]:443?type=grpc&serviceName=svc&sni=a.example#")!!
        assertEquals("uuid-1" to "2001:db8::1", p.id to p.server)
        assertEquals("grpc" to "svc", p.network to p.path)
        assertEquals("none" to "VLESS", p.security to p.remarks)
        assertNull(VlessFmt.parse("vless://@host.example:443"))
    }

    @Test
    fun usageHeadersGiveTrafficExpiryAndLinks() {
        val info = SubscriptionInfoParser.parse(
            headersOf(
                "subscription-userinfo", "upload=100; download=2.5e2; total=1000; expire=1700000000",
                "profile-title", "base64:RnJlZVBuZXQ=",
                "support-url", "https://t.me/help",
                "subscription-plan", "trial",
            )
        )!!
        assertEquals(350L, info.used)
        assertEquals(1000L to 1_700_000_000L, info.total to info.expire)
        assertEquals("FreePnet" to "trial", info.title to info.plan)
        assertNull(SubscriptionInfoParser.parse(headersOf("content-type", "text/plain")))
    }

    @Test
    fun telegramLinksAreRecognised() {
        assertTrue(SubscriptionInfoParser.isTelegramLink("https://t.me/help"))
        assertTrue(SubscriptionInfoParser.isTelegramLink("tg://resolve?domain=help"))
        assertFalse(SubscriptionInfoParser.isTelegramLink("https://www.service.example/t.me"))
    }

    @Test
    fun trafficIsShownInBinaryUnits() {
        assertEquals("512 B", 512L.toTrafficString())
        assertEquals("1.5 KB", 1536L.toTrafficString())
        assertEquals("3.0 GB", (3L shl 30).toTrafficString())
    }
}
