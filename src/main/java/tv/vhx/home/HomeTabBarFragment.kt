package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * The bottom bar of the phone app: one text button per tab, the selected one highlighted, and a
 * small badge dot per tab. State set before the view exists is applied when it is created.
 */
class HomeTabBarFragment : Fragment() {

    enum class HomeTabBarItem(@StringRes val label: Int) {
        BROWSE(R.string.home_tab_browse),
        SEARCH(R.string.home_tab_search),
        LISTS(R.string.home_tab_lists),
        PROFILE(R.string.home_tab_profile);

        companion object {
            fun findByName(name: String): HomeTabBarItem? = values().firstOrNull { it.name == name }
        }
    }

    var selectedTabItem: HomeTabBarItem? = null
        private set

    private var onTabSelected: ((HomeTabBarItem) -> Unit)? = null
    private val badgedItems = mutableSetOf<HomeTabBarItem>()
    private val tabViews = mutableMapOf<HomeTabBarItem, TextView>()
    private val badgeViews = mutableMapOf<HomeTabBarItem, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val bar = LinearLayout(inflater.context).apply { orientation = LinearLayout.HORIZONTAL }
        HomeTabBarItem.values().forEach { item ->
            val tab = inflater.inflate(R.layout.home_tab_item, bar, false)
            tabViews[item] = tab.findViewById<TextView>(R.id.tab_label).apply { setText(item.label) }
            badgeViews[item] = tab.findViewById(R.id.tab_badge)
            tab.setOnClickListener { selectTabItem(item) }
            bar.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        updateViews()
        return bar
    }

    override fun onDestroyView() {
        tabViews.clear()
        badgeViews.clear()
        super.onDestroyView()
    }

    fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
        onTabSelected = listener
    }

    /** Marks [item] selected and tells the listener, also when it was already selected. */
    fun selectTabItem(item: HomeTabBarItem) {
        selectedTabItem = item
        updateViews()
        onTabSelected?.invoke(item)
    }

    fun showNotificationBadge(item: HomeTabBarItem) {
        badgedItems.add(item)
        updateViews()
    }

    fun hideNotificationBadge(item: HomeTabBarItem) {
        badgedItems.remove(item)
        updateViews()
    }

    private fun updateViews() {
        tabViews.forEach { (item, view) -> view.isSelected = item == selectedTabItem }
        badgeViews.forEach { (item, view) -> view.isVisible = item in badgedItems }
    }
}
