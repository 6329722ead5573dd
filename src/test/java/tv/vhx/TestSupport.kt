package tv.vhx

import android.os.Looper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import tv.vhx.standin.ApiStandIn

/**
 * Runs the main looper until the app's background requests (Rx io threads, coroutines) have come
 * back and nothing is left to do; [until] ends it early once true.
 */
fun settle(rounds: Int = 40, until: () -> Boolean = { false }) {
    // Each round runs the posted work, then sleeps 25 ms so background threads can post their
    // results. The default 40 rounds sleep about one second.
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(25)
    }
    // Runs whatever was posted during the last sleep.
    shadowOf(Looper.getMainLooper()).idle()
}

/** A user's step outside the app: a form POST to the API stand-in's hook [path]; answers the HTTP code. */
fun standIn(path: String, vararg fields: Pair<String, String>) = OkHttpClient().newCall(
    Request.Builder().url(ApiStandIn.start().replace("api/", "stand-in/$path"))
        .post(FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()).build()
).execute().use { it.code }
