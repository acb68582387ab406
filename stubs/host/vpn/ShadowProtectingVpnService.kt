// Stand-in for the platform's socket protection, VpnService.protect(int): under Robolectric it is a native
// no-op that answers false. This shadow (Robolectric's own VpnService shadow plus that method) protects any
// descriptor and records it.
package vpn

import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {

    /**
     * Android's protect keeps the socket out of the VPN and can answer false; here no socket is
     * touched, and the answer is always true.
     */
    @Implementation
    protected fun protect(socket: Int): Boolean {
        protectedFds += socket
        return true
    }

    companion object {
        /** Descriptors protected in this sandbox, in order (Robolectric resets no custom shadow). */
        @JvmStatic
        val protectedFds: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
