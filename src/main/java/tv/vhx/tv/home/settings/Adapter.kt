/*
 * An ArrayObjectAdapter that can append a list of Settings at its end.
 */
package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

class Adapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {
    fun addAll(items: List<Settings>) = addAll(size(), items)
}
