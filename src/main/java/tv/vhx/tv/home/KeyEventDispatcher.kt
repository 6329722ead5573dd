package tv.vhx.tv.home

import android.view.KeyEvent

/** Sees key events before the activity's views; true when it used the event. */
interface KeyEventDispatcher {
    /**
     * The event may be null, as BaseTvActivity accepts one.
     */
    fun dispatch(event: KeyEvent?): Boolean
}
