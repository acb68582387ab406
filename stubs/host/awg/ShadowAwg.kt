// Stand-in for the AmneziaWG engine (the native library behind awg.Awg): a Robolectric shadow of awg.Awg,
// listed in src/test/resources/robolectric.properties. Keys are real X25519 keys from the JDK; the engine
// keeps a record per handle (TUN fd, interface and peer config, socket numbers, rebinds) and answers
// status() in "key value" lines, the form AwgTunnel reads. It moves no packets.
package awg

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "awg.Awg")
class ShadowAwg {

    /** What the engine holds for one handle. */
    class Tunnel(val tunFd: Int, val config: String) {
        var peer: String = ""
        var rebinds = 0
        var on = true
        /**
         * Nothing here ever raises rxBytes or txBytes, so status() reports zero traffic unless a
         * test sets them, unlike the engine, which counts real packets.
         */
        var rxBytes = 0L
        var txBytes = 0L
        var handshakeSec = 0L
    }

    companion object {
        /** Every tunnel turned on in this sandbox, by handle (Robolectric resets no custom shadow). */
        @JvmStatic
        val tunnels = LinkedHashMap<Int, Tunnel>()
        private var nextHandle = 1

        // The JDK's own provider: Robolectric puts Conscrypt first, which takes only its own key classes.
        private const val JDK = "SunEC"

        /** The tunnel last turned on, or null. */
        @JvmStatic
        fun last(): Tunnel? = tunnels.values.lastOrNull()

        @Implementation
        @JvmStatic
        fun _init() {
        }

        @Implementation
        @JvmStatic
        fun generatePrivateKey(): String {
            val der = KeyPairGenerator.getInstance("X25519", JDK).generateKeyPair().private.encoded
            return Base64.getEncoder().encodeToString(der.copyOfRange(der.size - 32, der.size))
        }

        /** X25519 public key of [privateKey]: the shared secret with the base point u = 9. */
        @Implementation
        @JvmStatic
        fun publicKey(privateKey: String): String {
            val raw = Base64.getDecoder().decode(privateKey)
            require(raw.size == 32) { "private key must be 32 bytes" }
            val factory = KeyFactory.getInstance("X25519", JDK)
            val priv = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, raw))
            val base = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
            val agreement = KeyAgreement.getInstance("X25519", JDK)
            agreement.init(priv)
            agreement.doPhase(base, true)
            return Base64.getEncoder().encodeToString(agreement.generateSecret())
        }

        @Implementation
        @JvmStatic
        fun turnOn(tunFd: Int, config: String): Int {
            require(config.lines().any { it.startsWith("private_key=") && it.length == 12 + 64 }) { "bad private_key" }
            val h = nextHandle++
            tunnels[h] = Tunnel(tunFd, config)
            return h
        }

        private fun tunnel(handle: Int): Tunnel =
            tunnels[handle]?.takeIf { it.on } ?: throw IllegalStateException("no tunnel $handle")

        @Implementation
        @JvmStatic
        fun set(handle: Int, config: String) {
            val t = tunnel(handle)
            t.peer = config
            // The handshake time is set as soon as a peer config names an endpoint, with no packet
            // sent, unlike the engine, where only a completed handshake sets it.
            if (config.contains("endpoint=")) t.handshakeSec = System.currentTimeMillis() / 1000
        }

        @Implementation
        @JvmStatic
        fun rebind(handle: Int) {
            tunnel(handle).rebinds++
        }

        @Implementation
        @JvmStatic
        fun socketV4(handle: Int): Int = if (tunnels[handle]?.on == true) 100 + handle * 2 else -1

        @Implementation
        @JvmStatic
        fun socketV6(handle: Int): Int = if (tunnels[handle]?.on == true) 101 + handle * 2 else -1

        @Implementation
        @JvmStatic
        fun status(handle: Int): String {
            val t = tunnels[handle]?.takeIf { it.on } ?: return ""
            return "rx_bytes ${t.rxBytes}\ntx_bytes ${t.txBytes}\nlast_handshake_time_sec ${t.handshakeSec}\n"
        }

        @Implementation
        @JvmStatic
        fun turnOff(handle: Int) {
            tunnels[handle]?.on = false
        }
    }
}
