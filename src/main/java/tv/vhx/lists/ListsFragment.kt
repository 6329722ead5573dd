/*
 * Shows the lists tab as a ViewPager2 of two item-list pages, the user's list and offline videos,
 * with tab titles taken from ListsPagerAdapter.Tab. ListsFragment loads both lists when its view
 * is created, when it is shown again and when sign-in state changes. It stores each result in the
 * adapter, which rebinds the matching page. Each finished load and each page change calls
 * onListShown. While the user's list page is selected, that call marks its items seen in
 * NotificationBadgeManager; otherwise it only refreshes the badge.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import com.vimeo.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.controllers.UserController
import tv.vhx.home.ItemListScreen
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.home.openItemDetails
import tv.vhx.lists.ListsPagerAdapter.Tab
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.download.DLManager

/** The lists tab: the user's list and the downloaded videos. Showing the user's list marks its items seen. */
class ListsFragment : BaseFragment(), AuthenticationObserver {

    /**
     * Holds both loads. It is cleared rather than disposed in onDestroyView, so it can still take
     * new loads after a new view is created.
     */
    private val disposables = CompositeDisposable()
    /**
     * The adapter outlives views, so lists loaded earlier show again when a new pager attaches to
     * it.
     */
    private val adapter = ListsPagerAdapter { openItemDetails(it) }
    private var pager: ViewPager2? = null

    /**
     * The current page index maps to a Tab by ordinal. The value is null while there is no view.
     */
    val selectedTab: Tab?
        get() = pager?.let { Tab.values()[it.currentItem] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_lists, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pager = view.findViewById<ViewPager2>(R.id.lists_pager).also { this.pager = it }
        pager.adapter = adapter
        // Titles come from Tab in the same ordinal order the adapter uses for pages.
        TabLayoutMediator(view.findViewById(R.id.lists_tabs), pager) { tab, i -> tab.setText(Tab.values()[i].title) }.attach()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Moving to a page re-runs the seen-or-refresh check for that page.
            override fun onPageSelected(position: Int) = onListShown()
        })
        loadLists()
    }

    override fun onDestroyView() {
        pager = null
        disposables.clear()
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Every time the fragment is shown again, both lists reload.
        if (!hidden) loadLists()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) = loadLists()

    private fun loadLists() {
        load(Tab.MY_LIST, loadMyList())
        // The two loads run independently and can finish in either order. Each one calls
        // onListShown.
        load(Tab.OFFLINE, DLManager.completedVideos())
    }

    private fun load(tab: Tab, request: Single<out List<Item>>) {
        // A failure stores null for the tab, so its page shows the error message.
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            adapter.setItems(tab, it)
            onListShown()
        }, { adapter.setItems(tab, null) }).addTo(disposables)
    }

    /** The user's list is seen while its page shows; the badge is re-evaluated either way. */
    private fun onListShown() {
        // Skipped while hidden or without a view, because the user cannot see the list then.
        if (isHidden || view == null) return
        // Uses the items the adapter holds. While that list is loading or failed this marks
        // nothing new, but markSeen still refreshes the badge.
        if (selectedTab == Tab.MY_LIST) NotificationBadgeManager.markSeen(adapter.lists[Tab.MY_LIST].orEmpty()) else NotificationBadgeManager.refresh()
    }
}

/** The pages of the lists tab, one item list per [Tab]. */
class ListsPagerAdapter(private val onClick: (Item) -> Unit) : RecyclerView.Adapter<ListsPagerAdapter.Page>() {

    /**
     * Enum order is page order: MY_LIST is page 0 and OFFLINE is page 1.
     */
    enum class Tab(val title: Int) { MY_LIST(R.string.lists_my_list_tab), OFFLINE(R.string.lists_offline_tab) }

    /**
     * Each view holder gets its own ItemListScreen once and keeps it across rebinds.
     */
    class Page(view: View, val screen: ItemListScreen) : RecyclerView.ViewHolder(view)

    /** Each page's items; null = failed to load, absent = loading. */
    val lists = mutableMapOf<Tab, List<Item>?>()

    fun setItems(tab: Tab, items: List<Item>?) {
        lists[tab] = items
        /**
         * A page's position equals its tab's ordinal, so only that page rebinds.
         */
        notifyItemChanged(tab.ordinal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LayoutInflater.from(parent.context).inflate(R.layout.fragment_item_list, parent, false)
            .let { Page(it, ItemListScreen(it, onClick)) }

    override fun onBindViewHolder(page: Page, position: Int) {
        val tab = Tab.values()[position]
        // A missing key means loading and a key mapped to null means failed, as documented on
        // lists.
        if (tab !in lists) page.screen.showLoading()
        else lists[tab]?.let { page.screen.showItems(it) } ?: page.screen.showError()
    }

    /**
     * Always one page per Tab.
     */
    override fun getItemCount() = Tab.values().size
}

/** The user's list, reloaded from the server (on an io thread). */
fun loadMyList(): Single<List<Item>> = Single.create<List<Item>> { emitter ->
    UserController.withMyListManager { refresh().subscribe({ emitter.onSuccess(items) }, emitter::tryOnError) }
}.subscribeOn(Schedulers.io())
