package tv.vhx.extension

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** Runs [action] on click, ignoring clicks that come within [debounceMillis] of the last accepted one. */
fun View.onClick(debounceMillis: Long = 500, action: () -> Unit) {
    // Kept per listener. 0 means no click was accepted yet, so the first click always runs. With
    // 500 ms, clicks at 1000, 1300 and 1600 ms run only at 1000 and 1600.
    var lastClick = 0L
    setOnClickListener {
        // elapsedRealtime can't jump with wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= debounceMillis) {
            lastClick = now
            action()
        }
    }
}

/** Enables or disables this view and all its children (click and focus), dimming it when disabled. */
fun View.setFullyEnabled(enabled: Boolean) {
    setEnabledTree(enabled)
    alpha = if (enabled) 1f else 0.5f
}

private fun View.setEnabledTree(enabled: Boolean) {
    isEnabled = enabled
    // Focusability follows too, so D-pad focus skips disabled views.
    isFocusable = enabled
    if (this is ViewGroup) children.forEach { it.setEnabledTree(enabled) }
}

/** Changes the given margins (null keeps the current one). */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Views whose layout params carry no margins are left untouched.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(
        left ?: params.leftMargin,
        top ?: params.topMargin,
        right ?: params.rightMargin,
        bottom ?: params.bottomMargin
    )
    // Reassigning the params requests a new layout.
    layoutParams = params
}
