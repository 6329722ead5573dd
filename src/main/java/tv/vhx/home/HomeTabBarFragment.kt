/*
 * Builds the home screen's bottom tab bar and tracks the LISTS badge. HomeTabBarFragment creates
 * one tab view per HomeTabBarItem, in enum order, so a tab's child index equals its item's
 * ordinal. The selection and the badge set live in fields, and updateViews redraws from them after
 * every change. NotificationBadgeManager stores the ids of seen items in shared preferences. It
 * re-evaluates badge visibility through a BehaviorSubject each time refresh or markSeen runs.
 */
package tv.vhx.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.vimeo.player.ott.models.Item
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.loadMyList

/** The bottom tab bar: one button per tab (the selected one highlighted), each with a badge dot. */
class HomeTabBarFragment : Fragment() {

    /**
     * Declaration order fixes each tab's position in the bar, because updateViews finds tabs by
     * ordinal.
     */
    enum class HomeTabBarItem(val label: Int) {
        BROWSE(R.string.home_tab_browse),
        SEARCH(R.string.home_tab_search),
        LISTS(R.string.home_tab_lists),
        PROFILE(R.string.home_tab_profile);

        companion object {
            /**
             * Matches the constant's exact, case-sensitive name and returns null for anything
             * else.
             */
            fun findByName(name: String) = values().firstOrNull { it.name == name }
        }
    }

    /**
     * Null until the first selectTabItem call, so no tab is highlighted before then.
     */
    var selectedTabItem: HomeTabBarItem? = null
        private set

    private var onTabSelected: ((HomeTabBarItem) -> Unit)? = null
    /**
     * Badge state is kept outside the views, so onViewCreated can redraw it on a new view.
     */
    private val badges = mutableSetOf<HomeTabBarItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            HomeTabBarItem.values().forEach { item ->
                addView(inflater.inflate(R.layout.home_tab_item, this, false).apply {
                    findViewById<TextView>(R.id.tab_label).apply {
                        setText(item.label)
                        // A click goes through selectTabItem, so the listener fires even when the
                        // tab is selected already.
                        setOnClickListener { selectTabItem(item) }
                    }
                })
            }
        }

    /**
     * Applies selection and badges that were stored while there was no view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = updateViews()

    fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
        onTabSelected = listener
    }

    /** Selects [item] and tells the listener, also when it was selected already. */
    fun selectTabItem(item: HomeTabBarItem) {
        selectedTabItem = item
        updateViews()
        onTabSelected?.invoke(item)
    }

    fun showNotificationBadge(item: HomeTabBarItem) {
        badges += item
        updateViews()
    }

    fun hideNotificationBadge(item: HomeTabBarItem) {
        badges -= item
        updateViews()
    }

    private fun updateViews() {
        // With no view, changes are only stored; onViewCreated draws them later.
        val bar = view as? ViewGroup ?: return
        HomeTabBarItem.values().forEach {
            // Relies on onCreateView adding the children in values() order.
            val tab = bar.getChildAt(it.ordinal)
            tab.isSelected = it == selectedTabItem
            tab.findViewById<View>(R.id.tab_badge).isVisible = it in badges
        }
    }
}

/** LISTS tab badge: on while the user's list holds items not yet seen on the lists tab. */
object NotificationBadgeManager {

    /**
     * createDefault makes each new subscriber evaluate the badge at once. Each later onNext starts
     * a new list load through switchMapSingle.
     */
    private val changes = BehaviorSubject.createDefault(Unit)

    private val preferences
        get() = VHXApplication.context.getSharedPreferences("notification_badges", Context.MODE_PRIVATE)

    /**
     * A missing preference gives an empty set, which counts every list item as unseen.
     */
    private val seenIds: Set<String>
        get() = preferences.getStringSet("seen", null).orEmpty()

    /** Whether [item] shows its badge, re-evaluated on each [refresh]; null for tabs without one. */
    fun getBadgeObservable(item: HomeTabBarItem): Observable<Boolean>? = if (item != HomeTabBarItem.LISTS) null
    else changes.switchMapSingle { loadMyList().map { list -> list.any { it.id.toString() !in seenIds } }.onErrorReturnItem(false) }

    fun markSeen(items: List<Item>) {
        // Builds a new set joining the stored ids and the new ones, then triggers a badge
        // re-check. Nothing here removes ids, so the set only grows.
        preferences.edit().putStringSet("seen", seenIds + items.map { it.id.toString() }).apply()
        refresh()
    }

    /**
     * Each emission reloads the list in every getBadgeObservable subscription.
     */
    fun refresh() = changes.onNext(Unit)
}
