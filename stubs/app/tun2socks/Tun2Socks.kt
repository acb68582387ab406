// Stand-in for the tun2socks engine (the whole engine, a native library on a device) that carries the TUN's
// packets to the core's local SOCKS inbound. It checks the config it is given (a socks5 section with address
// and port, a tunnel MTU) and keeps run/stop state. It moves no packets.
package tun2socks

object Tun2Socks {
    /** The config the engine runs, null when stopped. */
    @Volatile
    var config: String? = null
        private set

    /** TUN descriptor the engine reads, -1 when stopped. */
    @Volatile
    var tunFd: Int = -1
        private set

    @Synchronized
    fun start(tunFd: Int, config: String) {
        val keys = config.lines().map { it.trim().substringBefore(':') }
        require(listOf("socks5", "address", "port", "mtu").all { it in keys }) { "incomplete tun2socks config" }
        require(tunFd >= 0) { "no TUN" }
        this.config = config
        this.tunFd = tunFd
    }

    @Synchronized
    fun stop() {
        config = null
        tunFd = -1
    }
}
