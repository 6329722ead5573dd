/*
 * Stand-in for the device that runs the app: launches HomeActivity (phone) or TvHomeActivity (tv) in
 * Robolectric, with the API stand-in on this machine, and drives it from standard input.
 * Commands: tap <text|id>, type <id> <text>, back, scroll, open <uri>, wait <ms>, screen, quit;
 * with "tv" also up, down, left, right, center (d-pad keys). After each command it prints the visible texts.
 */
package tv.vhx.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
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
        "center" to KeyEvent.KEYCODE_DPAD_CENTER
    )

    @Test
    fun run() {
        // Printed so that a second device's steps (activating a code or a link) can be taken with curl.
        println("API stand-in: ${ApiStandIn.start()}")
        val tv = System.getProperty("vhx.device") == "tv"
        val activityClass = if (tv) TvHomeActivity::class.java else HomeActivity::class.java
        val controller = Robolectric.buildActivity(activityClass).setup()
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
                "tap" -> find(activity, argument)?.performClick() ?: println("no view: $argument")
                "type" -> {
                    val (target, text) = argument.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    val view = find(activity, target)
                    val edit = view as? EditText ?: (view as? ViewGroup)?.let { firstEditText(it) }
                    edit?.setText(text) ?: println("no text field: $target")
                }
                "back" -> activity.onBackPressedDispatcherOrBack()
                "open" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(argument)))
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLongOrNull() ?: 0))
                "scroll" -> visibleViews(activity.window.decorView).filter { it.canScrollVertically(1) }
                    .forEach { it.scrollBy(0, it.height / 2) }
                "screen" -> Unit
                in keys -> {
                    val code = keys.getValue(command)
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
                else -> println("unknown command: $command")
            }
            settle()
            printScreen(controller.get())
            if (controller.get().isFinishing) break
        }
        controller.pause().stop().destroy()
    }

    private fun Activity.onBackPressedDispatcherOrBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Lets the main looper and the app's background requests run until the screen is quiet. */
    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visibleViews(root: View): Sequence<View> = sequence {
        if (!root.isShown) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(visibleViews(root.getChildAt(i)))
    }

    private fun find(activity: Activity, target: String): View? {
        val views = visibleViews(activity.window.decorView).toList()
        val res = RuntimeEnvironment.getApplication().resources
        // Views drawn later are on top: the last match is the one a finger would hit.
        return views.lastOrNull { (it as? TextView)?.text?.toString() == target }
            ?: views.lastOrNull { it.id != View.NO_ID && runCatching { res.getResourceEntryName(it.id) }.getOrNull() == target }
            ?: views.lastOrNull { (it as? TextView)?.text?.toString()?.contains(target, ignoreCase = true) == true }
    }

    private fun firstEditText(group: ViewGroup): EditText? =
        visibleViews(group).filterIsInstance<EditText>().firstOrNull()

    private fun printScreen(activity: Activity) {
        val texts = visibleViews(activity.window.decorView)
            .filterIsInstance<TextView>()
            .map { it.text?.toString()?.trim().orEmpty() }
            .filter { it.isNotEmpty() }
            .toList()
        println("--- ${activity.javaClass.simpleName} ---")
        texts.forEach { println(it) }
        println("---")
    }
}
