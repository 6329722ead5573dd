/*
 * Stand-in for the device that runs the app: launches HomeActivity (phone) or TvHomeActivity (tv) in
 * Robolectric, with the API stand-in on this machine, and drives it from standard input.
 * Commands: tap <text|id>, type <id> <text>, back, scroll, open <uri>, wait <ms>, allow / deny (a permission
 * prompt), cast on|off (a cast device's session), screen, quit; with "tv" also up, down, left, right, center
 * (d-pad keys), keys <text> / del (letter keys, delete) and motion. A tap reaches, as a finger's does, the
 * nearest clickable parent or list item. After each command it prints the visible texts of the activity and its dialogs,
 * new toasts, permission prompts and the other apps opened. The app's own restart starts it again.
 */
package tv.vhx.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import android.widget.Toast
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.video.playback.VHXPlayerService
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import tv.vhx.standin.ApiStandIn
import tv.vhx.home.HomeActivity
import tv.vhx.tv.home.TvHomeActivity

fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("vhx.device", args.firstOrNull() ?: System.getProperty("vhx.device") ?: "phone")
    val result = JUnitCore.runClasses(DeviceSession::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class DeviceSession {

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "center" to KeyEvent.KEYCODE_DPAD_CENTER, "del" to KeyEvent.KEYCODE_DEL
    )

    @Test
    fun run() {
        // Printed so that a second device's steps (activating a code or a link) can be taken with curl.
        println("API stand-in: ${ApiStandIn.start()}")
        val activityClass = if (tv) TvHomeActivity::class.java else HomeActivity::class.java
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (tv) {
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        }
        // The system binds the app's player service.
        app.setComponentNameAndServiceForBindService(ComponentName(RuntimeEnvironment.getApplication(), VHXPlayerService::class.java),
            Robolectric.setupService(VHXPlayerService::class.java).onBind(null))
        var controller = Robolectric.buildActivity(activityClass).setup()
        settle()
        printScreen(controller.get())
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (command, argument) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val activity = controller.get()
            when (command) {
                "quit" -> break
                "tap" -> find(argument)?.let(::tap) ?: println("no view: $argument")
                "type" -> {
                    val (target, text) = argument.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    val view = find(target)
                    val edit = view as? EditText ?: (view as? ViewGroup)?.let { firstEditText(it) }
                    // The text is set at once, with no key events or input method as on a device.
                    // Text watchers still see the change.
                    edit?.setText(text) ?: println("no text field: $target")
                }
                "back" -> key(KeyEvent.KEYCODE_BACK)
                "open" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLongOrNull() ?: 0))
                "scroll" -> windows().flatMap(::visibleViews).filter { it.canScrollVertically(1) }
                    .forEach { it.scrollBy(0, it.height) }
                "keys" -> argument.forEach { key(KeyEvent.keyCodeFromString("KEYCODE_${if (it == ' ') "SPACE" else it.uppercaseChar()}")) }
                "motion" -> activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 0f, 0f, 0))
                "allow", "deny" -> pendingPermission(activity)?.let { request ->
                    answered = request
                    val results = request.requestedPermissions.map { if (command == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                    if (command == "allow") app.grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
                } ?: println("no permission prompt")
                "cast" -> (activity as? VimeoOttPlayerActivity)?.run {
                    if (argument == "off") onSessionEnding().also { onSessionEnded() } else onSessionStarted()
                }
                "screen" -> Unit
                in keys -> key(keys.getValue(command))
                else -> println("unknown command: $command")
            }
            settle()
            generateSequence { app.nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { intent ->
                if (intent.component?.className != activityClass.name) return@forEach println("opens: ${intent.action} ${intent.data ?: ""}")
                controller.pause().stop().destroy()
                controller = Robolectric.buildActivity(activityClass, intent).setup()
                settle()
            }
            printScreen(controller.get())
            if (controller.get().isFinishing) break
        }
        controller.pause().stop().destroy()
    }

    private val tv = System.getProperty("vhx.device") == "tv"
    private var answered: ShadowActivity.PermissionsRequest? = null
    private var lastToast: Toast? = null

    private fun pendingPermission(activity: Activity) = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }

    /** The shown windows, bottom to top: the activity's and its dialogs'. */
    private fun windows() = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** A key goes to the topmost window (a dialog, else the activity); as the system does, an unhandled arrow moves the focus. */
    private fun key(code: Int) {
        val window = windows().last()
        // Focus taken before layout can rest on a group that prefers its children (a dialog's button bar): they get it.
        (window.findFocus() as? ViewGroup)?.takeIf { it.descendantFocusability == ViewGroup.FOCUS_AFTER_DESCENDANTS }?.restoreDefaultFocus()
        // Only the down event's result decides `handled`. Both events are sent before any focus
        // move, whereas a device moves focus on the unhandled down before the up arrives.
        val handled = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { window.dispatchKeyEvent(KeyEvent(it, code)) }.first()
        val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
        if (!handled && direction != null) window.findFocus()?.focusSearch(direction)?.requestFocus(direction)
    }

    /** Lets the main looper and the app's background requests run until the screen is quiet. */
    private fun settle() {
        repeat(20) {
            // Time passes while the user looks (500 ms a command), e.g. for the TV search's typing delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            // A frame, as a device draws: Robolectric draws none, and leanback's headers transition waits for two.
            windows().forEach { it.viewTreeObserver.dispatchOnPreDraw() }
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visibleViews(root: View): Sequence<View> = sequence {
        if (!root.isShown) return@sequence
        yield(root)
        // In drawing order, as Android draws and touches them: a raised child (translationZ) is on top.
        if (root is ViewGroup) (0 until root.childCount).map(root::getChildAt).sortedBy { it.z }.forEach { yieldAll(visibleViews(it)) }
    }

    private fun find(target: String): View? {
        val views = windows().flatMap(::visibleViews)
        val res = RuntimeEnvironment.getApplication().resources
        // Views drawn later are on top: the last match is the one a finger would hit.
        return views.lastOrNull { (it as? TextView)?.text?.toString() == target }
            ?: views.lastOrNull { it.id != View.NO_ID && runCatching { res.getResourceEntryName(it.id) }.getOrNull() == target }
            ?: views.lastOrNull { (it as? TextView)?.text?.toString()?.contains(target, ignoreCase = true) == true }
    }

    /** A finger's tap reaches the nearest clickable parent (not a disabled one) or list item. */
    private fun tap(view: View) {
        // This calls performClick or performItemClick with no touch events, so touch listeners and
        // pressed states never run, unlike a finger.
        val target = generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable || it.parent is AdapterView<*> } ?: return
        val list = target.parent as? AdapterView<*> ?: return run { if (target.isEnabled) target.performClick() }
        val position = list.getPositionForView(target)
        list.performItemClick(target, position, list.getItemIdAtPosition(position))
    }

    private fun firstEditText(group: ViewGroup): EditText? =
        visibleViews(group).filterIsInstance<EditText>().firstOrNull()

    private fun printScreen(activity: Activity) {
        val texts = windows().asSequence().flatMap(::visibleViews)
            .filterIsInstance<TextView>()
            .filter { !it.text.isNullOrBlank() }
            // On a TV, "> " marks the texts of the focused view.
            .map { view -> (if (tv && generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.isFocusable }?.isFocused == true) "> " else "") + view.text.trim() }
            .toList()
        println("--- ${activity.javaClass.simpleName} ---")
        texts.forEach { println(it) }
        ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
            lastToast = it
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        pendingPermission(activity)?.let { println("asks: ${it.requestedPermissions.joinToString()} (allow / deny)") }
        println("---")
    }
}
