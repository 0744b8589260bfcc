/*
 * Starts, runs and stops the VPN service through Device. It checks the screen texts, the consent
 * and permission answers, the notification's Stop action and the config text the service hands on,
 * read back from System.out via Output. customConfig writes a file into the custom-configs folder
 * and selects it in the preferences before launch.
 */
package com.leaf.and.aleaf

import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Color
import device.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val device = Device()

    @After
    fun stop() = device.stopVpn()

    private fun customConfig(name: String, text: String) {
        device.app.filesDir.resolve(Constants.CUSTOM_CONFIGS_DIR).apply { mkdirs() }.resolve(name).writeText(text)
        prefs().edit().putString(Constants.SELECTED_CUSTOM_CONFIG, name).commit()
    }

    @Test
    fun startRunsTheServiceAndShowsStop() {
        Output().use { out ->
            device.launch()
            // performClick is used instead of tap, so no settle runs and the passing Starting and
            // Free texts can still be seen.
            device.view("Start").performClick()
            assertTrue(device.shows("Starting"))
            assertTrue(device.shows("Free"))
            assertTrue(device.waitUntil { device.shows("Stop") })
            // Device grants both without a user and logs each one, and the test expects the app to
            // ask for both.
            assertTrue(device.log.containsAll(listOf("VPN consent given", "permission granted: android.permission.POST_NOTIFICATIONS")))
            assertEquals(Color.parseColor("#c90606"), device.view("Stop").currentTextColor)
            assertTrue(device.shows("Connected"))
            // The built config is expected in the printed output, with a real tun descriptor
            // number in place.
            assertTrue("[Rule]\nFINAL, Direct" in out.text)
            assertTrue(Regex("\ntun-fd = \\d+\n").containsMatchIn(out.text))
            val notification = shadowOf(device.runningService).lastForegroundNotification
            assertEquals(listOf("Stop"), notification.actions.map { it.title })
        }
    }

    @Test
    fun declinedConsentLetsStartBeTappedAgain() {
        device.launch()
        device.view("Start").performClick()
        // The consent request is taken before any settle, so Device does not answer it itself; the
        // cancel is handed to the activity instead.
        val consent = shadowOf(device.app).nextStartedActivityForResult
        shadowOf(device.top).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        device.settle()
        assertTrue(device.shows("Start"))
        assertFalse(device.shows("Free"))
        // After the refusal, a normal start is expected to succeed, with Device giving consent
        // this time.
        device.startVpn()
    }

    @Test
    fun serviceBuildsTheConfigItRuns() {
        // The inputs are a stored config, a disallowed-apps list with a blank entry between the
        // commas, and a selected custom file that does not exist.
        prefs().edit().putString(Constants.GO_CONF_ENC, "[General]\nloglevel = warn\n\n[Proxy]\nX = direct")
            .putString(Constants.PER_APP_DISALLOWED, "a.b, ,c.d")
            .putString(Constants.SELECTED_CUSTOM_CONFIG, "missing.conf").commit()
        for (name in listOf("a.b", "c.d")) {
            // The packages are installed so that both names in the list exist on the device.
            shadowOf(device.app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        // A site.dat already on disk is expected to be kept, while geo.mmdb must equal the raw
        // resource byte for byte.
        device.app.filesDir.resolve("site.dat").writeText("mine")
        Output().use { out ->
            device.launch()
            device.startVpn()
            // The three service lines are expected right after [General], ahead of the stored
            // loglevel and the rest of the config.
            assertTrue(
                Regex("\\[General]\nsocks-port = 1181\nsocks-interface = 0.0.0.0\ntun-fd = \\d+\nloglevel = warn\n\n\\[Proxy]\nX = direct")
                    .containsMatchIn(out.text)
            )
        }
        // The missing custom file is expected to be unselected, which is stored as an empty
        // string.
        assertEquals("", prefs().getString(Constants.SELECTED_CUSTOM_CONFIG, null))
        val files = device.app.filesDir
        assertEquals("mine", files.resolve("site.dat").readText())
        assertEquals(device.app.resources.openRawResource(R.raw.geo).readBytes().toList(), files.resolve("geo.mmdb").readBytes().toList())
        assertTrue(files.resolve("cert.pem").exists())
    }

    @Test
    fun selectedCustomConfigIsShownAndRun() {
        customConfig("home.conf", "[General]\nloglevel = debug")
        Output().use { out ->
            device.launch()
            device.startVpn()
            assertTrue(device.shows("home.conf"))
            assertTrue(Regex("socks-port = 1181\nsocks-interface = 0.0.0.0\ntun-fd = \\d+\nloglevel = debug").containsMatchIn(out.text))
        }
    }

    @Test
    fun startErrorShowsItsCode() {
        // This file has no [General] section, and the test expects the start to fail with code 1
        // and leave Start in place.
        customConfig("broken.conf", "[Proxy]\nDirect = direct")
        device.launch()
        device.tap("Start")
        assertTrue(device.waitUntil { device.shows("Unable to start the VPN, error code: 1") })
        assertEquals(Color.parseColor("#34B53A"), device.view("Start").currentTextColor)
        assertFalse(device.shows("Connected"))
    }

    @Test
    fun stopButtonStopsTheService() {
        device.launch()
        device.startVpn()
        // performClick is used so the Stopping text is checked before the device runs on.
        device.view("Stop").performClick()
        assertTrue(device.shows("Stopping"))
        assertTrue(device.waitUntil { device.shows("Start") && device.runningService == null })
        assertFalse(device.shows("Connected"))
    }

    @Test
    fun notificationStopActionStopsTheService() {
        device.launch()
        device.startVpn()
        // Device sends the action's PendingIntent, as a tap on it in the notification shade would.
        device.notification("Stop")
        assertTrue(device.waitUntil { device.shows("Start") && device.runningService == null })
    }

    @Test
    fun resumeShowsARunningService() {
        device.launch()
        device.startVpn()
        // The second launch makes a new MainActivity, which is expected to show the running
        // service without another start.
        device.launch()
        assertTrue(device.top is MainActivity)
        assertTrue(device.waitUntil { device.shows("Stop") && device.shows("Connected") })
    }
}
