package tv.vhx

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the app's background requests (Rx io threads, coroutines) have come
 * back and nothing is left to do; [until] ends it early once true.
 */
fun settle(rounds: Int = 40, until: () -> Boolean = { false }) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(25)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
