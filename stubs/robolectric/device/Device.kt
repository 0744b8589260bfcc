/*
 * Stand-in for the Android device that runs the app, for the start and the tests alike: under
 * Robolectric it does the system's part and nothing of the app's. It launches the manifest's
 * launcher activity, brings up the activities and the service that the app starts, keeps the main
 * thread's clock with the real one, answers the VPN consent and permission requests as a user who
 * allows them, and lets a user tap, type, swipe, scan and pick menu or notification actions. It
 * shows the screen as text and as a PNG.
 */
package device

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.VpnService
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private var service: ServiceController<out Service>? = null
    private var startId = 0
    private var answeredPermission: ShadowActivity.PermissionsRequest? = null
    private val forResult = ArrayList<ShadowActivity.IntentForResult>()
    private val answered = ArrayList<Intent>()

    /** What the system did for the app, in order (consents, started services, other apps' intents). */
    val log = ArrayList<String>()

    /** Intents the app started for other apps (browser, store, scanner), oldest first. */
    val otherIntents = ArrayList<Intent>()

    val top: Activity get() = activities.last().get()
    val runningService: Service? get() = service?.get()

    fun launch(): Activity {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return top
    }

    /** Lets about this much real time pass while the device runs. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            step()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the device until the condition holds or the time is out; tells which. */
    fun waitUntil(seconds: Long = 10, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            settle(50)
        }
        return true
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        while (true) {
            forResult += shadowOf(app).nextStartedActivityForResult ?: break
        }
        answerRequests()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.packageName == app.packageName) {
                open(intent)
            } else if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS && answered.none { it.filterEquals(intent) }) {
                // Other apps' intents are only recorded, unlike Android, which would open the
                // browser or store.
                otherIntents += intent
                log += "started for another app: $intent"
            }
        }
        while (true) {
            startService(shadowOf(app).nextStartedService ?: break)
        }
        service?.let {
            // Only stopSelf ends the service here, and a stopService call from the app is not
            // watched, unlike Android, where it destroys the service.
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                service = null
                log += "service stopped"
            }
        }
        val last = activities.lastOrNull()
        // Only a finishing activity with another below it is removed; a finished last activity
        // stays, unlike Android, which destroys it.
        if (last != null && last.get().isFinishing && activities.size > 1) {
            val finished = last.get()
            activities.removeAt(activities.size - 1)
            last.pause().stop().destroy()
            val caller = activities.last().restart()
            forResult.firstOrNull { it.intent.filterEquals(finished.intent) }?.let {
                forResult -= it
                shadowOf(caller.get()).receiveResult(it.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
            }
            caller.resume()
        }
    }

    /** Opens an activity of the app by its manifest entry, as `am start` does. */
    fun start(activity: String) {
        open(Intent().setClassName(app, app.packageName + activity))
        settle()
    }

    private fun open(intent: Intent) {
        activities.lastOrNull()?.pause()?.stop()
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(type, intent).setup()
    }

    private fun startService(intent: Intent) {
        // One service at a time: a start while one runs goes to that same controller whatever
        // class the intent names, unlike Android, which would create the other service.
        val controller = service ?: Robolectric.buildService(
            Class.forName(intent.component!!.className).asSubclass(Service::class.java), intent
        ).create().also { service = it }
        log += "service start: ${intent.action ?: intent.component!!.shortClassName}"
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    /** The user allows what the app asks for: VPN consent and runtime permissions. */
    private fun answerRequests() {
        val activity = activities.lastOrNull()?.get() ?: return
        val consent = VpnService.prepare(activity)
        forResult.firstOrNull { consent != null && it.intent.filterEquals(consent) }?.let {
            forResult -= it
            answered += it.intent
            ShadowVpnService.setPrepareResult(null)
            log += "VPN consent given"
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answeredPermission) {
            answeredPermission = request
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            log += "permission granted: ${request.requestedPermissions.joinToString()}"
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
    }

    /** The top activity's window and its showing dialogs. */
    private fun roots(): List<View> = listOf(top.window.decorView) + ShadowDialog.getShownDialogs()
        .filter { dialog -> dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === top } }
        .map { it.window!!.decorView }

    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun shownTexts(): List<TextView> =
        roots().reversed().flatMap { views(it) }.filterIsInstance<TextView>().filter { it.isShown }

    /** The shown view whose text is this, topmost window first. */
    fun view(text: String): TextView =
        shownTexts().firstOrNull { it.text.toString() == text } ?: throw NoSuchElementException("no shown text \"$text\"")

    fun shows(text: String): Boolean = shownTexts().any { it.text.toString() == text }

    private fun menu(): Menu? = views(top.window.decorView).filterIsInstance<Toolbar>().firstOrNull()?.menu

    /** Taps the text: the innermost clickable view under it gets the click, if any. */
    fun tap(text: String) {
        // The click goes straight to performClick with no touch events, unlike a device, where the
        // touch passes through the view tree first.
        generateSequence<View>(view(text)) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
        settle()
    }

    fun type(text: String) {
        shownTexts().filterIsInstance<EditText>().first().setText(text)
        settle()
    }

    fun menu(title: String) {
        val menu = menu()!!
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }
        shadowOf(top).clickMenuItem(item.itemId)
        settle()
    }

    /** Taps an action of the running service's notification. */
    fun notification(action: String) {
        shadowOf(runningService).lastForegroundNotification.actions.first { it.title == action }.actionIntent.send()
        settle()
    }

    /** The scanner screen reads a code with these contents and hands them back. */
    fun scan(contents: String) {
        // Nothing is scanned: the result is set on the top activity directly, unlike a device,
        // where the scanner sets it after reading a camera frame.
        top.setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        top.finish()
        settle()
    }

    /** Drags the list row that shows this text across the screen to the right. */
    fun swipe(text: String) {
        val item = view(text)
        val list = generateSequence(item.parent) { it.parent }.first { it is RecyclerView } as RecyclerView
        val row = list.findContainingItemView(item)!!
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, time: Long) =
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + time, action, x, y, 0).also { it.source = InputDevice.SOURCE_TOUCHSCREEN })
        send(MotionEvent.ACTION_DOWN, 10f, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, 10f + i * row.width / 10f, i * 10L)
        send(MotionEvent.ACTION_UP, 10f + row.width, 110)
        settle(1000)
    }

    fun back() {
        top.onBackPressed()
        settle()
    }

    /** Does one step as the README's start takes it, e.g. "tap Start" or "wait 3". */
    fun perform(step: String) {
        val verb = step.substringBefore(' ')
        val argument = step.substringAfter(' ', "").replace("\\n", "\n")
        when (verb) {
            "tap" -> tap(argument)
            "type" -> type(argument)
            "menu" -> menu(argument)
            "notification" -> notification(argument)
            "scan" -> scan(argument)
            "swipe" -> swipe(argument)
            "back" -> back()
            "open" -> start(argument)
            "wait" -> settle((argument.toDouble() * 1000).toLong())
            else -> throw IllegalArgumentException("unknown step: $step")
        }
    }

    /** The visible texts, window by window: [a button] with its text colour, a switch's state, the menu's titles. */
    fun screen(): String = buildString {
        appendLine("== ${top.javaClass.simpleName} ==")
        for ((index, root) in roots().withIndex()) {
            if (index > 0) appendLine("-- dialog --")
            for (v in views(root).filter { it.isShown }) {
                when {
                    v is CompoundButton -> appendLine("(${if (v.isChecked) "on" else "off"}) ${v.text}".trim())
                    v is Button -> appendLine("[${v.text}] ${String.format("#%06X", 0xFFFFFF and v.currentTextColor)}")
                    v is TextView && v.text.isNotEmpty() -> appendLine(v.text)
                }
            }
        }
        menu()?.let { menu ->
            if (menu.size() > 0) appendLine("menu: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })
        }
    }

    /** Writes the window and the dialogs above it as a PNG. */
    fun png(file: File) {
        val decor = top.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (root in roots()) {
            canvas.save()
            canvas.translate((decor.width - root.width) / 2f, (decor.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
