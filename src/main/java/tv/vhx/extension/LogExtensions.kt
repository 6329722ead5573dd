package tv.vhx.extension

import android.util.Log

/** The tag used for this object in back stacks, fragment lookups and logs: its class name. */
fun Any.getStackTag(): String = javaClass.name

/** Debug-logs [message] under this object's stack tag; a Throwable [extra] is logged with its stack trace. */
fun Any.debugLog(message: String, extra: Any? = null) {
    // A non-Throwable extra is appended after a space, e.g. "loaded 3".
    when (extra) {
        null -> Log.d(getStackTag(), message)
        is Throwable -> Log.d(getStackTag(), message, extra)
        else -> Log.d(getStackTag(), "$message $extra")
    }
}
