package tv.vhx.home

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import tv.vhx.R

/**
 * The views of layout fragment_item_list: a list of item titles and a message line standing in
 * for it while loading, on error, or when there is nothing to show.
 */
class ItemListScreen(view: View, onClick: (Item) -> Unit) {

    private val message: TextView = view.findViewById(R.id.list_message)
    private val list: RecyclerView = view.findViewById(R.id.item_list)
    private val adapter = ItemListAdapter(onClick)

    private val title: TextView = view.findViewById(R.id.list_title)

    init {
        list.layoutManager = LinearLayoutManager(view.context)
        list.adapter = adapter
    }

    /** Shows [text] as a title line above the list. */
    fun setTitle(text: CharSequence?) {
        title.text = text
        title.isVisible = !text.isNullOrEmpty()
    }

    fun showLoading() = showMessage(R.string.general_loading_text)

    fun showError() = showMessage(R.string.general_errors_generic_check_connection_error)

    fun showItems(items: List<Item>) {
        adapter.items = items
        if (items.isEmpty()) showMessage(R.string.general_no_items_text)
        else {
            message.isVisible = false
            list.isVisible = true
        }
    }

    private fun showMessage(text: Int) {
        message.setText(text)
        message.isVisible = true
        list.isVisible = false
    }
}
