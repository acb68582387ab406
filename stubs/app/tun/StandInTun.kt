// Stand-in for the TUN descriptor that VpnService.Builder.establish() gives on a device. Under Robolectric
// establish() returns null, so the service takes this one instead: a descriptor on a plain temp file. It
// overrides dup()/detachFd() only because Robolectric's ParcelFileDescriptor cannot detach a raw fd on the JVM.
package tun

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.File

/** A descriptor on [file] that hands out its number on [detachFd]. */
class StandInTun private constructor(private val file: ParcelFileDescriptor) : ParcelFileDescriptor(file) {

    override fun dup(): ParcelFileDescriptor = StandInTun(file.dup())

    override fun detachFd(): Int = file.fd.also { close() }

    companion object {
        /** Opens a fresh TUN stand-in in the app's cache dir. */
        fun open(context: Context): ParcelFileDescriptor {
            val f = File.createTempFile("tun", null, context.cacheDir).apply { deleteOnExit() }
            return StandInTun(ParcelFileDescriptor.open(f, MODE_READ_WRITE))
        }
    }
}
