/*
 * Helpers shared by the Robolectric tests. They give the app's preferences, an Output that tees
 * System.out so a test can read what was printed, and a local HTTP Server with per-path hit
 * counts. Device extensions start the VPN through its UI and stop it through the app's broadcast.
 */
package com.leaf.and.aleaf

import android.content.SharedPreferences
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * These are the same preferences the app reads, through its own Utils, so values written before
 * launch are seen by it.
 */
fun prefs(): SharedPreferences = Utils.getSharedPref(RuntimeEnvironment.getApplication())

/** Copies what is printed to System.out (the app's and the native stand-in's lines) while open. */
class Output : AutoCloseable {
    private val original = System.out
    private val bytes = ByteArrayOutputStream()

    init {
        // Each byte goes to the buffer and on to the original stream, so the console still shows
        // it; autoflush is on.
        System.setOut(PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) {
                // The lock is needed because app and server threads print while the test reads
                // text.
                synchronized(bytes) { bytes.write(b) }
                original.write(b)
            }
        }, true))
    }

    val text: String get() = synchronized(bytes) { bytes.toString() }

    // Output must be closed, best with use, or System.out stays redirected for later tests.
    override fun close() = System.setOut(original)
}

/** A small HTTP server on this machine answering each path with its body and counting the requests. */
class Server(routes: Map<String, String>) : AutoCloseable {
    val hits = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * Port 0 lets the system pick a free port, and base reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val body = routes[path]?.toByteArray()
            // Unknown paths are still counted; a length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** Taps Start and waits for the service's STARTED to turn the button into Stop. */
fun device.Device.startVpn() {
    tap("Start")
    check(waitUntil { shows("Stop") }) { "the VPN did not start" }
}

/** Stops a running service by the app's own broadcast and waits until it is gone. */
fun device.Device.stopVpn() {
    // Returns at once when no service runs, so @After hooks can always call it.
    if (runningService == null) return
    app.sendBroadcast(android.content.Intent(Constants.VPN_CTL_STOP))
    check(waitUntil { runningService == null }) { "the VPN did not stop" }
}
