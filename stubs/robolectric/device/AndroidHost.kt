/*
 * The start (README): the host's part of running the app on a device, under Robolectric. It
 * launches the manifest's launcher activity on a Device, lets it settle, does the steps given in
 * the system property "steps" (separated by ';', e.g. "tap Start; wait 3"), prints the visible
 * texts after each and writes the last screen to target/screen.png.
 */
package device

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AndroidHost {
    @Test
    fun run() {
        val device = Device()
        device.launch()
        device.settle(1000)
        print(device.screen())
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val logged = device.log.size
            runCatching { device.perform(step) }.onFailure { println("(device) cannot do this: $it") }
            device.log.drop(logged).forEach { println("(device) $it") }
            print(device.screen())
        }
        device.png(File("target/screen.png"))
        println("screen: target/screen.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AndroidHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
