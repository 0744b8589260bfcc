/*
 * Tests the main activity end to end under Device. It covers the version and Start button on
 * launch and the config download from a local Server named in the leaf.config.base property, with
 * its three tries. It also covers the update check against an HTTPS server on port 443, QR scans,
 * the menu links to other apps and the subscription state driven by the billing stub.
 */
package com.leaf.and.aleaf

import android.content.Intent
import android.graphics.Color
import android.widget.Button
import com.journeyapps.barcodescanner.CaptureActivity
import com.revenuecat.purchases.Purchases
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val device = Device()

    /**
     * This runs after every test, pass or fail, so a started service does not carry over into the
     * next test; stopVpn returns at once when no service runs.
     */
    @After
    fun stop() = device.stopVpn()

    @Test
    fun opensWithVersionAndStart() {
        device.launch()
        assertTrue(device.shows("v1.38.1"))
        assertEquals(Color.parseColor("#34B53A"), device.view("Start").currentTextColor)
        assertTrue(device.shows("Subscribe"))
    }

    @Test
    fun updateConfigsStoresBothConfigsOnceAtATime() {
        // The property is set before launch so the app's download is expected to fetch /config0
        // and /config1 from this server.
        Server(mapOf("/config0" to "free-conf", "/config1" to "premium-conf")).use { server ->
            System.setProperty("leaf.config.base", server.base)
            device.launch()
            assertTrue(device.waitUntil { device.shows("Configs updated") })
            assertEquals("free-conf", prefs().getString(Constants.GO_CONF_ENC, null))
            assertEquals("premium-conf", prefs().getString(Constants.GO_CONF_PREMIUM_ENC, null))
            // With no entitlement active in the billing stub, the free config is expected to be
            // the running one.
            assertEquals("free-conf", prefs().getString(Constants.RUNNING_CONF_ENC, null))
            // The menu item asks for another update while the test is still inside the server's
            // scope.
            device.menu("Update configs")
            // Right after the menu tap, /config0 is expected to have been fetched only once, by
            // the launch.
            assertEquals(1, server.hits["/config0"]!!.get())
            // The "Configs updated" text is expected to go away afterwards.
            assertTrue(device.waitUntil { !device.shows("Configs updated") })
        }
    }

    @Test
    fun updateConfigsFailsAfterThreeTries() {
        // ServerSocket(0) takes a free port and closes it at once, so the base points at a port
        // with nothing listening and every download fails to connect.
        System.setProperty("leaf.config.base", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        device.launch()
        assertTrue(device.shows("Updating configs 1/3"))
        // The text counts tries as n/3, and the failure text is expected only after the third;
        // waitUntil runs the device for up to 10, then 20 seconds of real time.
        assertTrue(device.waitUntil(10) { device.shows("Updating configs 2/3") })
        assertTrue(device.waitUntil(20) { device.shows("Unable to update configs") })
    }

    @Test
    fun newVersionCheckShowsDialogOnlyAbove42() {
        // versionServer answers the update file with this number; the test expects 43 to bring up
        // the dialog and 42 not to.
        versionServer("43").use {
            device.launch()
            assertTrue(device.waitUntil { device.shows("A new version is available.") })
        }
        // The second launch opens a new main activity on top of the first, so the check below
        // reads only the new one's window and dialogs.
        versionServer("42").use {
            device.launch()
            // When no dialog is expected there is nothing to wait for, so the device just runs for
            // two seconds before the check.
            device.settle(2000)
            assertFalse(device.shows("A new version is available."))
        }
    }

    @Test
    fun scannedUrlIsSentWhenStartedElseConnectFirst() {
        device.launch()
        device.menu("Scan QR code")
        assertEquals(CaptureActivity::class.java, device.top.javaClass)
        // With no VPN running, a code carrying a url is expected to be refused with a dialog,
        // while a token-only code shows none.
        device.scan("leaf://share?url=http://desk.local/x")
        assertTrue(device.shows("Connect the VPN before sharing it."))
        device.tap("OK")
        device.menu("Scan QR code")
        device.scan("leaf://share?token=1")
        assertFalse(device.shows("Connect the VPN before sharing it."))
        Output().use { out ->
            device.startVpn()
            device.menu("Scan QR code")
            device.scan("leaf://share?url=http://desk.local/x")
            // The app is expected to print this line with the scanned url once the VPN runs;
            // waitUntil is used because the line appears only after the scan result is handled.
            assertTrue(device.waitUntil { "leaf: sendSocks host=http://desk.local/x token=0.0.0.0" in out.text })
        }
    }

    @Test
    fun linksOpenTheBrowserAndCustomConfigsOpensItsScreen() {
        device.launch()
        // These items open other apps, so Device records their intents in order instead of opening
        // anything.
        for (item in listOf("Play Store", "Desktop website", "App Store")) device.menu(item)
        assertEquals(
            listOf(
                "https://play.google.com/store/apps/details?id=com.leaf.and.aleaf",
                "https://vendor.example/vpn.downloads.html",
                "https://apps.apple.com/us/app/leaf-vpn/id1534109007"
            ),
            device.otherIntents.map { it.dataString }
        )
        assertTrue(device.otherIntents.all { it.action == Intent.ACTION_VIEW })
        device.menu("Custom configs")
        assertEquals(CustomConfigsActivity::class.java, device.top.javaClass)
    }

    @Test
    fun subscriptionButtonFollowsCustomerInfo() {
        // The premium config is stored before launch so it is expected to become the running one
        // once the entitlement turns active.
        prefs().edit().putString(Constants.GO_CONF_PREMIUM_ENC, "premium-conf").commit()
        device.launch()
        assertTrue(device.view("Subscribe").isClickable)
        device.tap("Subscribe")
        assertEquals(SubscriptionActivity::class.java, device.top.javaClass)
        device.back()
        // The billing stub tells the app's listener at once, so after a settle the button is
        // expected to read Subscribed and stop being clickable.
        Purchases.sharedInstance.setTestActiveEntitlements("LeafPremium")
        device.settle()
        assertFalse((device.view("Subscribed") as Button).isClickable)
        assertEquals("premium-conf", prefs().getString(Constants.RUNNING_CONF_ENC, null))
    }

    /** An HTTPS server for vendor.example (the test hosts file points it here) that this JVM trusts. */
    private fun versionServer(version: String): AutoCloseable {
        // createTempFile only reserves a unique name. The file is deleted so keytool creates a new
        // keystore there, because keytool refuses an existing empty file.
        val store = File.createTempFile("vendor", ".p12").apply { delete() }
        // The JDK's own keytool makes a self-signed RSA pair whose certificate carries the host as
        // CN and as subject alternative name, which is what HttpsURLConnection's host check
        // matches.
        val keytool = ProcessBuilder(
            System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "vendor", "-keyalg", "RSA",
            "-dname", "CN=vendor.example", "-ext", "SAN=dns:vendor.example", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "changeit"
        ).start()
        // A non-zero exit means there is no keystore, so the test fails here rather than on the
        // load below.
        check(keytool.waitFor() == 0)
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        // The one keystore serves as the server's key material and as the clients' trust store, so
        // the self-signed certificate is trusted.
        val tls = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null
            )
        }
        // The default factory is swapped for the whole JVM, so the app's HttpsURLConnection calls
        // trust this server; the old factory is kept to be put back on close.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 443 is used so that an https URL without a port reaches this server.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/android.update.txt") { exchange ->
                exchange.sendResponseHeaders(200, version.length.toLong())
                exchange.responseBody.use { it.write(version.toByteArray()) }
            }
            start()
        }
        // Closing stops the server at once and restores the default factory, so the next
        // versionServer call can bind port 443 again.
        return AutoCloseable {
            server.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
    }
}
