package tv.vhx.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.Item
import tv.vhx.R
import tv.vhx.home.ItemListScreen

/** The pages of the lists tab (one item list per [Tab]) for a ViewPager2. */
class ListsPagerAdapter(private val onClick: (Item) -> Unit) : RecyclerView.Adapter<ListsPagerAdapter.Page>() {

    enum class Tab(@StringRes val title: Int) {
        MY_LIST(R.string.lists_my_list_tab),
        OFFLINE(R.string.lists_offline_tab)
    }

    class Page(val screen: ItemListScreen, view: android.view.View) : RecyclerView.ViewHolder(view)

    private val items = mutableMapOf<Tab, List<Item>>()
    private val failed = mutableSetOf<Tab>()

    /** Shows [list] on the page of [tab]. */
    fun setItems(tab: Tab, list: List<Item>) {
        items[tab] = list
        failed.remove(tab)
        notifyItemChanged(tab.ordinal)
    }

    /** Shows the error message on the page of [tab]. */
    fun setFailed(tab: Tab) {
        failed.add(tab)
        notifyItemChanged(tab.ordinal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Page {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_item_list, parent, false)
        return Page(ItemListScreen(view, onClick), view)
    }

    override fun onBindViewHolder(page: Page, position: Int) {
        val tab = Tab.values()[position]
        when {
            tab in failed -> page.screen.showError()
            else -> items[tab]?.let { page.screen.showItems(it) } ?: page.screen.showLoading()
        }
    }

    override fun getItemCount() = Tab.values().size
}
