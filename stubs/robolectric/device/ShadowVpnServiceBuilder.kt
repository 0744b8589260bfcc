/*
 * Stand-in for the device's own VpnService.Builder: under Robolectric its String overloads throw
 * NoSuchMethodError (they parse with Android's InetAddress.parseNumericAddress), so this shadow
 * parses the numeric address and hands it to the InetAddress overloads, as the device does. Its
 * check that a per-app package is installed asks the system's package service, which Robolectric
 * lacks, so this asks the device's package manager instead. establish() gives the VPN its
 * interface: a descriptor opened read-write on a temporary file that stands for the tun device, and
 * ShadowTunDescriptor lets the service detach its number (Robolectric's own detachFd needs a
 * method of Android's FileDescriptor that the JVM's lacks). robolectric.properties registers both
 * for every run, the start's too.
 */
package device

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.File
import java.net.InetAddress

/**
 * Routes the builder's String overloads to its InetAddress ones.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * getByName also resolves host names, which the device's numeric parsing rejects with
     * IllegalArgumentException.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /** Throws NameNotFoundException for a package that is not installed, as on the device. */
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * Never returns null, unlike the device when the service is not prepared.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE
    )
}

@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = getFd()
}
