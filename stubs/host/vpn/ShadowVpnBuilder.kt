// Stand-in for the package check behind VpnService.Builder.addAllowedApplication and
// addDisallowedApplication: under Robolectric the Builder has no package service and throws a
// NullPointerException. This shadow checks the package with the app's PackageManager, as the platform
// does (NameNotFoundException when not installed), and records it. establish() gives no TUN, as under
// Robolectric, and keeps the builder so that a test can read the TUN that was asked for.
package vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Android throws UnsupportedOperationException when allowed and disallowed packages are mixed;
     * this shadow accepts both and leaves the builder's own configuration unchanged, so only these
     * lists hold them.
     */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApplications += packageName
        return builder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApplications += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        established = builder
        return null
    }

    companion object {
        /** Packages allowed in this sandbox, in order (Robolectric resets no custom shadow; tests clear it). */
        @JvmStatic
        val allowedApplications: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        /** Packages left out, as [allowedApplications]. */
        @JvmStatic
        val disallowedApplications: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        /** The builder of the last TUN established. */
        @JvmStatic
        @Volatile
        var established: VpnService.Builder? = null
    }
}
