// Stand-in for the package check behind VpnService.Builder.addAllowedApplication: under Robolectric the
// Builder has no package service and throws a NullPointerException. This shadow checks the package with the
// app's PackageManager, as the platform does (NameNotFoundException when not installed), and records it.
package vpn

import android.net.VpnService
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApplications += packageName
        return builder
    }

    companion object {
        /** Packages allowed in this sandbox, in order (Robolectric resets no custom shadow; tests clear it). */
        @JvmStatic
        val allowedApplications: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
