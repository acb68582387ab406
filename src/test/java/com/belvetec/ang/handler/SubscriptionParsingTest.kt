/*
 * Checks the share-link parsers a subscription uses. AmneziaWgFmt.parse and VlessFmt.parse each
 * take one link string and return a parsed profile, or null when a required part is missing. The
 * tests read back decoded fields, fallback values and rejections.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.fmt.AmneziaWgFmt
import com.belvetec.ang.fmt.VlessFmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The share-link parsers of a subscription. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionParsingTest {

    @Test
    fun amneziaWgLinkKeepsBase64KeyAndSetParamsOnly() {
        // The key's %2F and %3D decode to / and =, but + stays + and does not become a space.
        // mtu=big is not a number, so DEFAULT_MTU is kept. The empty s1 is left out, so awgParams
        // holds only jc.
        val p = AmneziaWgFmt.parse("awg://ab+c%2Fd%3D@vpn.service.example:51820?address=10.0.0.2/32&mtu=big&jc=4&s1=#Home")!!
        assertEquals("ab+c/d=", p.publicKey)
        assertEquals("vpn.service.example" to "51820", p.server to p.serverPort)
        assertEquals(AmneziaWgFmt.DEFAULT_MTU, p.mtu)
        assertEquals(mapOf("jc" to "4"), p.awgParams)
        assertEquals("Home", p.remarks)
    }

    @Test
    fun amneziaWgLinkWithoutPortOrAddressIsRejected() {
        // The first link has no port and the second has no address, and either one makes parse
        // return null.
        assertNull(AmneziaWgFmt.parse("awg://key@vpn.service.example?address=10.0.0.2/32"))
        assertNull(AmneziaWgFmt.parse("awg://key@vpn.service.example:51820?dns=1.1.1.1"))
    }

    @Test
    fun vlessLinkFillsTransportAndSecurity() {
        // The brackets around the IPv6 host are stripped. With no security parameter, security
        // becomes none, and the empty fragment gives the remarks VLESS.
        val p = VlessFmt.parse("vless://uuid-1@[2001:db8::1]:443?type=grpc&serviceName=svc&sni=a.example#")!!
        assertEquals("uuid-1" to "2001:db8::1", p.id to p.server)
        assertEquals("grpc" to "svc", p.network to p.path)
        assertEquals("none" to "VLESS", p.security to p.remarks)
        // A link with an empty user part (no id) is rejected.
        assertNull(VlessFmt.parse("vless://@host.example:443"))
    }
}
