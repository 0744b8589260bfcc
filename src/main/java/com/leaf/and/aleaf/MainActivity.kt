/*
 * Main screen of a VPN client. A start button drives the VPN service through system consent, the
 * notification permission and service start. Broadcasts from the service then settle the shared
 * `state` field and the button's look. In the background the activity downloads two encoded
 * configurations into shared preferences. Through the Purchases SDK it copies either the standard
 * or the premium one into the running-config key, depending on the "LeafPremium" entitlement. It
 * also checks for a newer app version, and turns scanned QR codes that carry a `url` parameter
 * into a `Utils.sendSocks` call.
 */
package com.leaf.and.aleaf

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.zxing.integration.android.IntentIntegrator
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

/**
 * The activity is also the Purchases customer-info listener, so entitlement changes reach
 * `onReceived` below and refresh both the subscription button and the running config.
 */
class MainActivity : AppCompatActivity(), UpdatedCustomerInfoListener {
    /**
     * Assigned by the register methods at the end of `onCreate`; because they are lateinit,
     * touching them before that throws.
     */
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var vpnPreparationLauncher: ActivityResultLauncher<Intent>
    /**
     * The UI's view of the service. Clicks set STARTING or STOPPING, and only a service broadcast
     * (or refused VPN consent) moves it to STARTED or STOPPED.
     */
    var state: State = State.STOPPED
    /**
     * True while a download loop from `updateOnlineConfigs` runs. It is set before launching and
     * cleared on every exit path of that loop.
     */
    var fetchingConf: AtomicBoolean = AtomicBoolean()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        getSupportActionBar()?.show()

        // The SDK must be configured before any `Purchases.sharedInstance` use, including the
        // `getCustomerInfo` call inside `updateRunningConf`.
        Purchases.debugLogsEnabled = false
        val configuration = PurchasesConfiguration.Builder(this, "YOUR_REVENUECAT_API_KEY").build()
        Purchases.configure(configuration)
        Purchases.sharedInstance.setUpdatedCustomerInfoListener(this)
        // Recomputes the running config on an offerings error, or when the current offering has
        // packages. Offerings with no packages change nothing here.
        Purchases.sharedInstance.getOfferingsWith(
            { error ->
                updateRunningConf()
            },

            { offerings ->
                offerings.current?.availablePackages?.takeIf { it.isNotEmpty() }?.let {
                    updateRunningConf()
                }
            }
        )
        // Runs at once, without waiting for offerings, so the running config reflects whatever is
        // already stored.
        updateRunningConf()
        // Starts the first download loop. Later calls from `onResume` or broadcasts return early
        // while it runs.
        updateOnlineConfigs();
        findViewById<TextView>(R.id.version).text = "v1.38.1"
        findViewById<Button>(R.id.start_btn).text = getString(R.string.start)
        findViewById<Button>(R.id.start_btn).setTextColor(Color.parseColor("#34B53A"))
        findViewById<TextView>(R.id.connected).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.config_label).visibility = View.INVISIBLE
        // Taps toggle only from STARTED or STOPPED. While STARTING or STOPPING a tap does nothing
        // until a broadcast settles the state.
        findViewById<Button>(R.id.start_btn).setOnClickListener {
            if (state == State.STARTED) {
                state = State.STOPPING
                findViewById<Button>(R.id.start_btn).text = getString(R.string.stopping)
                findViewById<TextView>(R.id.config_label).visibility = View.INVISIBLE
                // Stopping is only requested here. The state stays STOPPING until the service
                // answers with VPN_CTL_STOPPED.
                sendBroadcast(Intent(Constants.VPN_CTL_STOP))
            } else if (state == State.STOPPED) {
                state = State.STARTING
                findViewById<Button>(R.id.start_btn).text = getString(R.string.starting)
                // The premium/free label is filled asynchronously when customer info arrives. An
                // error leaves the label as it was.
                Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
                    override fun onError(error: PurchasesError) {
                    }

                    override fun onReceived(customerInfo: CustomerInfo) {
                        val it = customerInfo.entitlements.get("LeafPremium")
                        if (it != null && it.isActive) {
                            findViewById<TextView>(R.id.config_label).text = getString(R.string.premium)
                        } else {
                            findViewById<TextView>(R.id.config_label).text = getString(R.string.free)
                        }
                        findViewById<TextView>(R.id.config_label).visibility = View.VISIBLE
                    }
                })
                // An empty default makes a missing key behave like "no custom config selected".
                val selectedCustomConf = Utils.getSharedPref(this)
                    .getString(Constants.SELECTED_CUSTOM_CONFIG, "")
                if (!selectedCustomConf.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.config_label).text = selectedCustomConf
                    findViewById<TextView>(R.id.config_label).visibility = View.VISIBLE
                }
                // `prepare` returns null when the user has already granted VPN consent. Otherwise
                // its intent shows the system consent screen, and the result returns through
                // `vpnPreparationLauncher`.
                val prepareIntent = VpnService.prepare(this)
                if (prepareIntent != null) {
                    vpnPreparationLauncher.launch(prepareIntent)
                } else {
                    requirePermission()
                }
            }
        }
        findViewById<Button>(R.id.subscription_btn).setOnClickListener {
            startActivity(Intent(this, SubscriptionActivity::class.java))
        }
        // One receiver handles all four actions. RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering these broadcasts.
        this.registerReceiver(
            broadcastReceiver,
            IntentFilter(Constants.VPN_CTL_PONG),
            Context.RECEIVER_NOT_EXPORTED
        )
        this.registerReceiver(
            broadcastReceiver,
            IntentFilter(Constants.VPN_CTL_STARTED),
            Context.RECEIVER_NOT_EXPORTED
        )
        this.registerReceiver(
            broadcastReceiver,
            IntentFilter(Constants.VPN_CTL_STOPPED),
            Context.RECEIVER_NOT_EXPORTED
        )
        this.registerReceiver(
            broadcastReceiver,
            IntentFilter(Constants.VPN_CTL_START_ERR),
            Context.RECEIVER_NOT_EXPORTED
        )

        handleOverlapsUsingInsets()

        // `registerForActivityResult` must run before the activity reaches STARTED. Calling it in
        // `onCreate` meets that rule.
        registerForVpnServicePrepare()
        registerForNotificationPermission()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // AppCompat's MenuBuilder supports group dividers on every API level, while the platform
        // `Menu` method exists only from API 28 (P).
        if (menu is MenuBuilder) {
            menu.setGroupDividerEnabled(true)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                menu.setGroupDividerEnabled(true)
            }
        }
        return true
    }

    /**
     * Handled items return true to mark the event consumed. Unknown ids fall through to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_play_store -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.leaf.and.aleaf")
                )
                startActivity(intent)
                return true
            }

            R.id.action_website -> {
                val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://vendor.example/vpn.downloads.html")
                )
                startActivity(intent)
                return true
            }

            R.id.action_app_store -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://apps.apple.com/us/app/leaf-vpn/id1534109007")
                )
                startActivity(intent)
                return true
            }

            R.id.action_scan_qr -> {
                // The scanner's answer comes back through `onActivityResult`, where
                // `parseActivityResult` recognises it.
                val integrator = IntentIntegrator(this)
                integrator.initiateScan()
                return true
            }
            R.id.action_custom_configs -> {
                val intent = Intent(this, CustomConfigsActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.action_update_configs -> {
                // Does nothing if a download loop is already running.
                updateOnlineConfigs();
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Listener callback. An active "LeafPremium" entitlement shows the subscribed text and
     * disables the button. Both branches recompute the running config so it follows the
     * entitlement.
     */
    override fun onReceived(customerInfo: CustomerInfo) {
        val it = customerInfo.entitlements.get("LeafPremium")
        if (it != null && it.isActive) {
            findViewById<Button>(R.id.subscription_btn).text = getString(R.string.subscribed)
            findViewById<Button>(R.id.subscription_btn).setClickable(false)
            updateRunningConf()
        } else {
            findViewById<Button>(R.id.subscription_btn).text = getString(R.string.subscribe)
            findViewById<Button>(R.id.subscription_btn).setClickable(true)
            updateRunningConf()
        }
    }

    override fun onResume() {
        super.onResume()
        // A running service answers with VPN_CTL_PONG, which the receiver treats like
        // VPN_CTL_STARTED. This restores the STARTED look after the activity is recreated.
        this.sendBroadcast(Intent(Constants.VPN_CTL_PING))

        Purchases.sharedInstance.getOfferingsWith(
            { error ->
                updateRunningConf()
            },

            { offerings ->
                offerings.current?.availablePackages?.takeIf { it.isNotEmpty() }?.let {
                    updateRunningConf()
                }
            }
        )
        // Runs on every resume, so the update dialog can appear each time the screen returns while
        // the remote number is higher.
        this.checkNewVersion()
        updateOnlineConfigs();

    }


    /**
     * Maps service broadcasts onto `state` and the UI. STOPPED and START_ERR both reset to the
     * green start button, and STARTED and PONG both show the connected look.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action == Constants.VPN_CTL_STOPPED) {
                state = State.STOPPED
                findViewById<TextView>(R.id.connected).visibility = View.INVISIBLE
                findViewById<Button>(R.id.start_btn).text = getString(R.string.start)
                findViewById<Button>(R.id.start_btn).setTextColor(Color.parseColor("#34B53A"))
            } else if (intent?.action == Constants.VPN_CTL_START_ERR) {
                state = State.STOPPED
                findViewById<TextView>(R.id.connected).visibility = View.INVISIBLE
                findViewById<Button>(R.id.start_btn).text = getString(R.string.start)
                findViewById<Button>(R.id.start_btn).setTextColor(Color.parseColor("#34B53A"))
                // The service's "CODE" extra, or 0 when absent. For example, code 7 yields the
                // message "<start_error>: 7".
                var errCode: Int = 0;
                if (intent != null) {
                    errCode = intent.getIntExtra("CODE", 0);
                }
                val builder = AlertDialog.Builder(this@MainActivity)
                builder.setTitle(getString(R.string.error))
                builder.setMessage(getString(R.string.start_error) + ": " + errCode)
                builder.setPositiveButton("Ok", DialogInterface.OnClickListener { _, _ ->
                    Toast.makeText(
                        applicationContext, android.R.string.yes, Toast.LENGTH_SHORT
                    ).show()
                })
                builder.show()
            } else if (intent?.action == Constants.VPN_CTL_STARTED || intent?.action == Constants.VPN_CTL_PONG) {
                state = State.STARTED
                findViewById<TextView>(R.id.connected).visibility = View.VISIBLE
                findViewById<Button>(R.id.start_btn).text = getString(R.string.stop)
                findViewById<Button>(R.id.start_btn).setTextColor(Color.parseColor("#c90606"))
                // Each STARTED or PONG also triggers a config download, unless a loop is already
                // in progress.
                updateOnlineConfigs()
                val selectedCustomConf = Utils.getSharedPref(applicationContext)
                    .getString(Constants.SELECTED_CUSTOM_CONFIG, "")
                if (selectedCustomConf != null) {
                    if (selectedCustomConf.length != 0) {
                        findViewById<TextView>(R.id.config_label).text = selectedCustomConf
                        findViewById<TextView>(R.id.config_label).visibility = View.VISIBLE
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver was registered once per `onCreate` under four filters. A single unregister
        // removes all of them.
        this.unregisterReceiver(broadcastReceiver)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Request code 101 is handled apart from scans: RESULT_OK starts the VPN service, and
        // anything else goes to the superclass.
        if (requestCode == 101) {
            if (resultCode != Activity.RESULT_OK) {
                super.onActivityResult(requestCode, resultCode, intent)
            } else {
                val intent = Intent(this, SimpleVpnService::class.java)
                startService(intent)
            }
            return
        }
        // Returns null for results that did not come from the scanner, which then go to the
        // superclass.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (scanResult != null) {
            try {
                // The scanned text is parsed as a URI and only its `url` query parameter is used.
                // Text without it yields null and is ignored, and any exception in this block is
                // swallowed.
                val url = Uri.parse(scanResult.contents).getQueryParameter("url")
                if (url != null) {
                    // Sharing needs a connected VPN. Otherwise the user gets a notice and nothing
                    // is sent.
                    if (state != State.STARTED) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.notice))
                        builder.setMessage(getString(R.string.connect_before_sharing))
                        builder.setPositiveButton(
                            getString(R.string.ok),
                            DialogInterface.OnClickListener { dialog, which ->
                                Toast.makeText(
                                    applicationContext, android.R.string.yes, Toast.LENGTH_SHORT
                                ).show()
                            })
                        builder.show()
                        return
                    }
                    val wifiManager =
                        getSystemService(WIFI_SERVICE) as android.net.wifi.WifiManager
                    // `formatIpAddress` turns the Wi-Fi connection's integer address into dotted
                    // form before it is passed on.
                    val ipAddress = android.text.format.Formatter.formatIpAddress(
                        wifiManager.connectionInfo.ipAddress
                    )
                    // Runs off the main thread so the call cannot block the UI.
                    thread {
                        Utils.sendSocks(url, ipAddress)
                    }

                }
            } catch (exception: Exception) {
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    // Pads the root view so its content stays clear of the system bars.
    private fun handleOverlapsUsingInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /**
     * Either outcome, granted or denied, starts the VPN service, so notification permission is
     * requested but not required.
     */
    private fun registerForNotificationPermission() {
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            runVpnService()
        }
    }

    private fun registerForVpnServicePrepare() {
        // RESULT_OK continues to the notification check. A refusal puts the button and `state`
        // back to STOPPED.
        vpnPreparationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                requirePermission()
            } else {
                state = State.STOPPED
                findViewById<Button>(R.id.start_btn).text = getString(R.string.start)
                findViewById<TextView>(R.id.config_label).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) posting notifications needs a runtime grant. Older versions go
     * straight to starting the service.
     */
    private fun requirePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)

            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                runVpnService()
            } else {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            runVpnService()
        }
    }

    private fun runVpnService() {
        val intent = Intent(this, SimpleVpnService::class.java)
        startService(intent)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun checkNewVersion() {
        // GlobalScope's default dispatcher keeps the blocking `readBytes` off the main thread. The
        // dialog is then posted back through `runOnUiThread`.
        GlobalScope.launch {

            try {
                // The random `k` parameter makes each request URL differ from the previous one.
                val url = URL("https://vendor.example/android.update.txt?k=" + kotlin.random.Random.Default.nextInt())
                val content = String(url.readBytes(), Charset.forName("UTF-8"))
                // Non-numeric content throws NumberFormatException, which the catch below only
                // prints.
                val updateV = Integer.parseInt(content.trim())
                // The dialog appears only when the fetched number is above 42. For example, "43\n"
                // trims to 43 and shows it, while "42" prints "App up-to-date".
                if (42 < updateV) {
                    showNewVersionAvailable()
                } else {
                    System.out.println("App up-to-date")
                }
            } catch (e: Exception) {
                System.out.println("Unable to fetch latest version " + e)
            }

        }
    }

    /**
     * Safe to call from a background coroutine, because all dialog work is posted to the UI
     * thread.
     */
    fun showNewVersionAvailable() {
        runOnUiThread {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setTitle(getString(R.string.notice))
            builder.setMessage(getString(R.string.new_version_available))
            builder.setPositiveButton(
                getString(R.string.ok),
                DialogInterface.OnClickListener { _, _ ->
                    Toast.makeText(
                        applicationContext, android.R.string.yes, Toast.LENGTH_SHORT
                    ).show()
                }
            )
            builder.show()
        }
    }

    /**
     * Callable from any thread. It shows the status line with the given text.
     */
    fun updateConfigUpdateMsg(msg: String) {
        runOnUiThread {
            findViewById<TextView>(R.id.config_update_msg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.config_update_msg).text = msg
        }
    }

    fun updateConfigUpdateMsgFinish() {
        runOnUiThread {
            findViewById<TextView>(R.id.config_update_msg).visibility = View.INVISIBLE
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun updateOnlineConfigs() {
        // Returns at once while an earlier loop still holds the flag.
        if (fetchingConf.get()) {
            return;
        }

        // Written by the inner download job and read by the outer retry loop.
        var updated = AtomicBoolean()
        fetchingConf.set(true)
        // Up to maxRetries attempts; each download job is cancelled after six seconds.
        GlobalScope.launch {
            var counter: Int = 1
            var maxRetries: Int = 3
            // Each pass is one attempt, shown as "n/3". If attempt 1 succeeds within six seconds,
            // `updated` is true, the counter becomes 2, and the next pass clears `fetchingConf`
            // and returns. If all three fail, the third pass shows the failure text for five
            // seconds and clears the flag.
            while (true) {
                if (updated.get()) {
                    fetchingConf.set(false)
                    return@launch
                }
                updateConfigUpdateMsg(getString(R.string.updating_configs) + " " + counter + "/" + maxRetries)
                try {

                    // A child of the outer coroutine. `job.cancel()` below takes effect at its
                    // suspension points, such as the five-second delay.
                    val job = launch {
                        try {
                            // Utils.getC(0, 39) and Utils.getC(1, 39) supply the sources whose
                            // contents are stored under GO_CONF_ENC and GO_CONF_PREMIUM_ENC
                            // respectively.
                            val confUrl = URL(Utils.getC(0, 39))
                            val confPremiumUrl = URL(Utils.getC(1, 39))
                            val config =
                                String(confUrl.readBytes(), Charset.forName("UTF-8"))
                            val configPremium =
                                String(confPremiumUrl.readBytes(), Charset.forName("UTF-8"))
                            val sharedPref = Utils.getSharedPref(applicationContext)
                            // Both downloads finish before either write, so an exception in either
                            // read leaves both stored configs untouched. `commit` writes
                            // synchronously, so `updateRunningConf` reads the new values.
                            sharedPref.edit().putString(Constants.GO_CONF_ENC, config)
                                .commit()
                            sharedPref.edit()
                                .putString(Constants.GO_CONF_PREMIUM_ENC, configPremium)
                                .commit()
                            updateRunningConf()
                            updateConfigUpdateMsg(getString(R.string.configs_updated))
                            // Set only after both configs are stored and the running config has
                            // been recomputed.
                            updated.set(true);
                            delay(5000)
                            try {
                                updateConfigUpdateMsgFinish()
                            } catch (ignore: Exception) {
                            }
                        } catch (ignore: Exception) {
                        }
                    }
                    // The attempt gets six seconds. Then the job is cancelled and the status line
                    // hidden, whether or not it finished.
                    delay(6000)
                    job.cancel()
                    updateConfigUpdateMsgFinish()
                } catch (ignore: Exception) {
                    // Any exception in the attempt adds a five-second pause before the counter
                    // check.
                    delay(5000)
                }
                // When the counter reaches maxRetries with `updated` true, neither branch runs and
                // the loop exits at the `updated` check on the next pass.
                if (counter != maxRetries) {
                    counter += 1
                } else if (!updated.get()) {
                    updateConfigUpdateMsg(getString(R.string.configs_update_failed))
                    delay(5000)
                    updateConfigUpdateMsgFinish()
                    fetchingConf.set(false)
                    return@launch
                }
            }
        }

    }

    /**
     * Copies the stored premium config into RUNNING_CONF_ENC when "LeafPremium" is active, and the
     * standard one otherwise or on an SDK error. Either falls back to DEFAULT_GO_CONF when nothing
     * has been downloaded yet. The write happens later, in the callback, and the outer catch
     * covers only exceptions thrown while making the call.
     */
    fun updateRunningConf() {
        try {
            val sharedPref = Utils.getSharedPref(this)
            Purchases.sharedInstance.getCustomerInfo(object : ReceiveCustomerInfoCallback {
                override fun onError(error: PurchasesError) {
                    sharedPref.edit().putString(Constants.RUNNING_CONF_ENC,
                        sharedPref.getString(
                            Constants.GO_CONF_ENC,
                            Constants.DEFAULT_GO_CONF
                        )
                    ).commit()
                }

                override fun onReceived(customerInfo: CustomerInfo) {
                    val it = customerInfo.entitlements.get("LeafPremium")
                    if (it != null && it.isActive) {
                        sharedPref.edit().putString(Constants.RUNNING_CONF_ENC,
                            sharedPref.getString(
                                Constants.GO_CONF_PREMIUM_ENC,
                                Constants.DEFAULT_GO_CONF
                            )
                        ).commit()
                    } else {
                        sharedPref.edit().putString(Constants.RUNNING_CONF_ENC,
                            sharedPref.getString(
                                Constants.GO_CONF_ENC,
                                Constants.DEFAULT_GO_CONF
                            )
                        ).commit()
                    }
                }
            })
        } catch (ignore: Exception) {
        }
    }

    /**
     * STARTING and STOPPING are transitional states set by the button. Broadcasts and refused
     * consent settle them into STARTED or STOPPED.
     */
    enum class State {
        STARTING, STARTED, STOPPING, STOPPED
    }


}
