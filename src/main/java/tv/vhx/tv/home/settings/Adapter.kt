package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** The settings grid's entries. */
class Adapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /** Appends [items] at the end. */
    fun addAll(items: List<Settings>) = addAll(size(), items)
}
