/*
 * Runs a native server test on a background thread while a second thread polls the native progress
 * once a second and shows it as a percentage. The button starts a run only while state is IDLE.
 * start() sets RUNNING, and stop() resets state and the label when the test thread finishes or the
 * activity is destroyed. onDestroy interrupts the polling thread but leaves the test thread
 * running.
 */
package com.leaf.and.aleaf

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity

class FindServersActivity : ComponentActivity() {
    private external fun testServers(): Int
    private external fun getTestServersProgress(): Int

    init {
        // The native library is loaded when the activity is constructed, before any external
        // function is called.
        System.loadLibrary("leafandroid")
    }

    enum class State {
        RUNNING,
        IDLE
    }

    private var testThread: Thread? = null
    private var progressThread: Thread? = null
    private var state: State = State.IDLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_servers)
        findViewById<Button>(R.id.test_servers).text = "Start"
        findViewById<Button>(R.id.test_servers).setOnClickListener {
            // Taps during a run do nothing, because state stays RUNNING until stop() runs.
            if (state === State.IDLE)
                start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressThread?.interrupt()
        stop()
    }

    fun start() {
        state = State.RUNNING
        findViewById<Button>(R.id.test_servers).text = "Running"
        testThread = Thread {
            testServers()
            // This runs on the worker thread, so stop() posts its label change to the UI thread.
            stop()
        }
        testThread?.start()
        progressThread = Thread {
            // Polls once a second and exits when progress reaches 100 or the activity is destroyed.
            while (true) {
                try {
                    Thread.sleep(1000)
                    val progress = getTestServersProgress()
                    // Views can only be changed on the main thread, so each reading is posted
                    // there.
                    runOnUiThread { findViewById<TextView>(R.id.test_servers_progress).text = "$progress%" }
                    if (progress >= 100) {
                        break
                    }
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
        progressThread?.start()
    }

    fun stop() {
        state = State.IDLE
        runOnUiThread { findViewById<Button>(R.id.test_servers).text = "Start" }
    }
}
