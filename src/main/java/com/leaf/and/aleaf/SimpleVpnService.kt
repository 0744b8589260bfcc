/*
 * Runs a native proxy engine behind an Android VPN tunnel and reports its state to the rest of the
 * app through broadcasts. onStartCommand sets the starting flag and launches two threads. On one,
 * startLeaf builds the tunnel, assembles the config text and calls runLeaf. On the other,
 * awaitLeafStart polls isLeafRunning until it can flip the flags and broadcast VPN_CTL_STARTED.
 * Every stop request, whether from a broadcast, the notification action or onDestroy, goes through
 * stopVpn, which runs shutdownLeaf on a fresh thread. The running and starting flags are shared by
 * these threads and the broadcast receiver.
 */
package com.leaf.and.aleaf

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.system.Os
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import java.io.Reader
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class SimpleVpnService : VpnService() {
    /**
     * True only from the moment awaitLeafStart sees the engine up until shutdownLeaf finishes; the
     * PONG reply depends on it.
     */
    private var running = AtomicBoolean()
    /**
     * Set by onStartCommand and cleared by a start error, a confirmed start or shutdown; while it
     * is true, awaitLeafStart keeps polling.
     */
    private var starting = AtomicBoolean()
    /**
     * Holds the thread that runs startLeaf; nothing in this class joins or interrupts it.
     */
    private var leafThread: Thread? = null

    init {
        // Runs when an instance is constructed, so the library is loaded before any of the
        // external functions below can be called.
        System.loadLibrary("leafandroid")
    }

    private external fun runLeaf(config: String): Int
    private external fun stopLeaf(): Boolean
    private external fun isLeafRunning(): Boolean
    /**
     * Receives the name of a method on this class for the native side to call back, here
     * protectSocket.
     */
    private external fun setProtectSocketCallback(objectName: String)
    private external fun default_(): String

    private fun stopVpn() {
        // shutdownLeaf sleeps while it polls, so it runs on its own thread instead of blocking the
        // caller, which may be the main thread.
        thread { shutdownLeaf(this) }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // One receiver handles both registered actions; a null intent or any other action is
            // ignored.
            when (intent?.action) {
                Constants.VPN_CTL_STOP -> {
                    stopVpn()
                }
                Constants.VPN_CTL_PING -> {
                    // A ping is answered only after startup has been confirmed, so a service that
                    // is still starting gives no reply.
                    if (running.get()) {
                        sendBroadcast(Intent(Constants.VPN_CTL_PONG))
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Called first so the service is already in the foreground before onStartCommand starts
        // the engine.
        startForeground()
        val filter = IntentFilter(Constants.VPN_CTL_PING)
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these control actions to the
        // receiver.
        registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        val filter2 = IntentFilter(Constants.VPN_CTL_STOP)
        registerReceiver(broadcastReceiver, filter2, Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopVpn()
        // The receiver is removed at once, while the shutdown started by stopVpn is still running
        // on its own thread.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A non-null prepare result means the user has not granted VPN consent, so nothing is
        // started and the system is told not to restart the service.
        if (VpnService.prepare(this) != null) return Service.START_NOT_STICKY
        intent?.let {
            // This action comes from the Stop button on the foreground notification.
            if (it.action == Constants.VPN_CTL_STOP_ACTION) {
                stopVpn()
                return Service.START_NOT_STICKY
            }
        }
        starting.set(true)
        // Registered before either thread starts, so the callback name is already in place when
        // runLeaf is called.
        setProtectSocketCallback("protectSocket")
        leafThread = thread { startLeaf(this) }
        // The poller starts alongside the engine thread and relies on starting being set above; if
        // it were false, the loop would end at once.
        thread { awaitLeafStart(this) }
        // START_STICKY asks the system to recreate a killed service and call this method again
        // with a null intent, which skips the stop check and starts the engine again.
        return Service.START_STICKY
    }

    // Looked up by name from native code.
    fun protectSocket(fd: Int): Boolean {
        // VpnService.protect keeps this socket's traffic outside the tunnel, so the engine's own
        // upstream connections are not routed back into it.
        return this.protect(fd)
    }

    private companion object LeafThreadHelper {
        fun startLeaf(sv: SimpleVpnService) {
            // The tunnel gets a /30 interface address, one DNS server and a default IPv4 route, so
            // all IPv4 traffic from apps that are not excluded below enters it.
            var configData: String?
            val builder = sv.Builder()
                .setSession("Leaf")
                .setMtu(1500)
                .addAddress("10.255.0.1", 30)
                .addDnsServer("1.1.1.1")
                .addRoute("0.0.0.0", 0)
            val sp = Utils.getSharedPref(sv)
            // PER_APP_DISALLOWED is a comma-separated package list; entries are trimmed and blanks
            // are skipped, so "a, ,b" excludes only a and b from the tunnel.
            sp.getString(Constants.PER_APP_DISALLOWED, "")?.let {
                for (pkg in it.split(",")) {
                    if (pkg.trim().isEmpty()) continue
                    builder.addDisallowedApplication(pkg.trim())
                }
            }
            // establish creates the tunnel interface; on each branch below the descriptor is
            // either detached into the config or closed.
            val parcelFd = builder.establish()
            val defConf = sp.getString(Constants.RUNNING_CONF_ENC, Constants.DEFAULT_GO_CONF)
            // The stored value equals DEFAULT_GO_CONF when nothing else was saved, since that is
            // also the getString default, and then the native default_ supplies the text; any
            // other stored value is passed through Utils.dec.
            configData = if (defConf == Constants.DEFAULT_GO_CONF) {
                sv.default_()
            } else {
                Utils.dec(defConf!!)
            }
            val customConf = sp.getString(Constants.SELECTED_CUSTOM_CONFIG, "") ?: ""
            // A selected custom config file, when readable, replaces the text chosen above.
            if (customConf.isNotEmpty()) {
                try {
                    val confFile = sv.filesDir.resolve(Constants.CUSTOM_CONFIGS_DIR).resolve(customConf)
                    configData = confFile.reader().use(Reader::readText)
                } catch (e: Exception) {
                    // On a read failure the selection is cleared with a synchronous commit, so the
                    // next start skips the file, and the config chosen above is kept.
                    sp.edit().putString(Constants.SELECTED_CUSTOM_CONFIG, "").commit()
                    println("unable to read custom config $e")
                }
            }
            var config = configData
            if (configData != null) {
                // Settings are inserted right after the [General] section header.
                val sbConf = StringBuffer(configData)
                // Each insert below goes at the same offset just past the header, so later inserts
                // land first: the section ends up reading [General], socks-port, socks-interface,
                // tun-fd, then the original lines.
                val idx = configData.indexOf("[General]")
                // detachFd hands the tunnel descriptor to the native side, so the
                // ParcelFileDescriptor no longer closes it. Without the header it is closed here.
                if (idx >= 0) sbConf.insert(
                    idx + "[General]".length, "\ntun-fd = " + parcelFd?.detachFd()
                ) else parcelFd?.close()
                val wifiManager = sv.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The Wi-Fi address, held as an int, is turned into dotted text for
                // socks-interface; it is read even when there is no header to put it under.
                val socksInterface = Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)
                if (idx >= 0) {
                    sbConf.insert(idx + "[General]".length, "\nsocks-interface = $socksInterface")
                    sbConf.insert(idx + "[General]".length, "\nsocks-port = 1181")
                }
                config = sbConf.toString()
            } else parcelFd?.close()
            // Each of the three assets is copied from raw resources only when it is missing, so
            // existing files in filesDir are never overwritten.
            val ls = sv.filesDir.list()!!
            if (!ls.contains("site.dat")) {
                val assetData = sv.resources.openRawResource(R.raw.site).use { it.readBytes() }
                sv.openFileOutput("site.dat", Context.MODE_PRIVATE).use {
                    it.write(assetData)
                }
            }
            if (!ls.contains("geo.mmdb")) {
                val assetData = sv.resources.openRawResource(R.raw.geo).use { it.readBytes() }
                sv.openFileOutput("geo.mmdb", Context.MODE_PRIVATE).use {
                    it.write(assetData)
                }
            }
            if (!ls.contains("cert.pem")) {
                val assetData = sv.resources.openRawResource(R.raw.cert).use { it.readBytes() }
                sv.openFileOutput("cert.pem", Context.MODE_PRIVATE).use {
                    it.write(assetData)
                }
            }
            // These process environment variables are set before runLeaf is called, and the asset
            // location points at filesDir, where the files above were written.
            Os.setenv("ASSET_LOCATION", sv.filesDir.absolutePath, true)
            Os.setenv("LOG_CONSOLE_OUT", "true", true)
            Os.setenv("LOG_NO_COLOR", "true", true)
            config?.let {
                val code = sv.runLeaf(it)
                // A non-zero result ends the startup poll by clearing starting, reports the code
                // to listeners as the CODE extra, and shuts the service down.
                if (code != 0) {
                    sv.starting.set(false)
                    val intent = Intent(Constants.VPN_CTL_START_ERR)
                    intent.putExtra("CODE", code)
                    sv.sendBroadcast(intent)
                    sv.stopVpn()
                }
            }
        }

        fun awaitLeafStart(sv: SimpleVpnService) {
            // Polls every 200 ms; the loop also ends when a start error or shutdown clears
            // starting elsewhere.
            while (sv.starting.get()) {
                if (sv.isLeafRunning()) {
                    sv.running.set(true)
                    sv.starting.set(false)
                    sv.sendBroadcast(Intent(Constants.VPN_CTL_STARTED))
                    break
                } else {
                    Thread.sleep(200)
                }
            }
        }

        fun shutdownLeaf(sv: SimpleVpnService) {
            sv.stopLeaf()
            // Waits until the native engine reports it has stopped before tearing down the
            // service, so VPN_CTL_STOPPED is sent only after that.
            while (sv.isLeafRunning()) {
                Thread.sleep(200)
            }
            // Passing true also removes the notification.
            sv.stopForeground(true)
            sv.stopSelf()
            sv.running.set(false)
            sv.starting.set(false)
            sv.sendBroadcast(Intent(Constants.VPN_CTL_STOPPED))
        }
    }

    fun startForeground() {
        // The app name serves as both the channel id and the channel name.
        val channelId =
            createNotificationChannel(this, this.getString(R.string.app_name), this.getString(R.string.app_name))

        // An immutable PendingIntent around an empty Intent, used only as the full-screen intent
        // below.
        val pending = PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setWhen(System.currentTimeMillis())
        notificationBuilder.setSmallIcon(R.drawable.icon)
        notificationBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                this.resources,
                R.mipmap.ic_launcher,
            )
        )
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
        notificationBuilder.setFullScreenIntent(pending, true)

        val intent = Intent(this, SimpleVpnService::class.java)
        intent.action = Constants.VPN_CTL_STOP_ACTION
        // Tapping Stop delivers VPN_CTL_STOP_ACTION to onStartCommand, which routes it to stopVpn.
        val stopPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val pauseAction = NotificationCompat.Action(
            android.R.drawable.ic_media_pause, "Stop", stopPendingIntent
        )
        notificationBuilder.addAction(pauseAction)

        val bigTextStyle = NotificationCompat.BigTextStyle().setBigContentTitle("Leaf")
        notificationBuilder.setStyle(bigTextStyle)

        val notification = notificationBuilder.build()
        // From API 34 on, a foreground service type must be given at start, and this one uses
        // special use; both branches post notification id 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification);
        } else {
            this.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
    }

    /**
     * NotificationChannel exists only from API 26; creating a channel whose id already exists does
     * not add a second one, so running this each time the service is created is harmless.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(service: Service, channelId: String, channelName: String): String {
        val chan = NotificationChannel(
            channelId, channelName, NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }
}
