/*
 * Drives the custom-configs screen through Device. Each test writes files into the app's config
 * folder, launches the app and opens the screen from the menu. It then checks the listed names,
 * the selection stored in the shared preferences and the files left on disk. Only names ending in
 * .conf are expected in the list. The import test feeds links from a local Server and checks the
 * folder once the server is closed.
 */
package com.leaf.and.aleaf

import android.view.View
import android.widget.Switch
import device.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomConfigsTest {
    private val device = Device()
    private val folder get() = device.app.filesDir.resolve(Constants.CUSTOM_CONFIGS_DIR)

    private fun open(vararg names: String) {
        // The folder may not exist in a fresh app, and the files must be on disk before launch so
        // the screen lists them when it opens.
        folder.mkdirs()
        names.forEach { folder.resolve(it).writeText("[General]") }
        device.launch()
        device.menu("Custom configs")
    }

    /**
     * The switch is not found by text but from the name's parent, since it sits in the same row as
     * the name.
     */
    private fun switchOf(name: String) = (device.view(name).parent as View).findViewById<Switch>(R.id.config_switch).isChecked

    private fun selected() = prefs().getString(Constants.SELECTED_CUSTOM_CONFIG, null)

    @Test
    fun listsConfFilesWithTheSelectedOneOn() {
        prefs().edit().putString(Constants.SELECTED_CUSTOM_CONFIG, "b.conf").commit()
        open("a.conf", "b.conf", "notes.txt")
        assertTrue(device.shows("a.conf"))
        assertFalse(device.shows("notes.txt"))
        assertTrue(switchOf("b.conf"))
        assertFalse(switchOf("a.conf"))
    }

    @Test
    fun tapSelectsAndTapAgainClears() {
        open("a.conf", "b.conf")
        device.tap("a.conf")
        assertEquals("a.conf", selected())
        assertTrue(switchOf("a.conf"))
        device.tap("a.conf")
        // Tapping the selected config again is expected to store an empty string rather than
        // remove the key, so selected() gives "" and not null.
        assertEquals("", selected())
        assertFalse(switchOf("a.conf"))
    }

    @Test
    fun swipeDeletesTheFile() {
        open("a.conf", "b.conf")
        device.swipe("a.conf")
        assertFalse(device.shows("a.conf"))
        assertFalse(folder.resolve("a.conf").exists())
        assertTrue(folder.resolve("b.conf").exists())
    }

    @Test
    fun importDownloadsEachLinkIntoTheFolder() {
        Server(mapOf("/one.conf" to "[General]\n# one", "/dir/two.conf" to "two", "/x.conf" to "x")).use { server ->
            open()
            device.menu("Add")
            // There are four links: a plain one, one renamed by ?name=home, one whose name points
            // out of the folder with "..", and one the server answers with 404. The hit count
            // below shows that all four were requested.
            device.type(listOf("/one.conf", "/dir/two.conf?name=home", "/x.conf?name=../escaped", "/missing.conf").joinToString("\n") { server.base + it })
            device.tap("Import")
            assertTrue(device.waitUntil { device.shows("one.conf") && device.shows("home.conf") })
            assertEquals(4, server.hits.size)
        }
        assertEquals("[General]\n# one", folder.resolve("one.conf").readText())
        assertEquals("two", folder.resolve("home.conf").readText())
        // Only the two successful downloads remain, because the ".." name and the 404 are expected
        // to leave no file.
        assertEquals(listOf("home.conf", "one.conf"), folder.list()!!.sorted())
        assertFalse(device.app.filesDir.resolve("escaped.conf").exists())
    }
}
