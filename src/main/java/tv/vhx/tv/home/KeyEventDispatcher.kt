package tv.vhx.tv.home

import android.view.KeyEvent

/** A fragment that sees key events before the activity's views; returns true when it used the event. */
interface KeyEventDispatcher {
    fun dispatch(event: KeyEvent?): Boolean
}
