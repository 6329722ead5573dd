package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.vimeo.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.controllers.UserController
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.home.openItemDetails
import tv.vhx.lists.ListsPagerAdapter.Tab
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.download.DLManager

/**
 * The lists tab: the user's list and the downloaded videos, one page each. Showing the user's list
 * marks its items seen, which turns the tab badge off.
 */
class ListsFragment : BaseFragment(), AuthenticationObserver {

    private val disposables = CompositeDisposable()
    private val adapter = ListsPagerAdapter { openItemDetails(it) }
    private var pager: ViewPager2? = null
    private var myListItems: List<Item> = emptyList()

    /** The page on screen, or null before the view exists. */
    val selectedTab: Tab?
        get() = pager?.let { Tab.values()[it.currentItem] }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_lists, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pager = view.findViewById<ViewPager2>(R.id.lists_pager)
        this.pager = pager
        pager.adapter = adapter
        TabLayoutMediator(view.findViewById<TabLayout>(R.id.lists_tabs), pager) { tab, position ->
            tab.setText(Tab.values()[position].title)
        }.attach()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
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
        if (!hidden) loadLists()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        if (view != null) loadLists()
    }

    private fun loadLists() {
        UserController.withMyListManager {
            refresh()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { adapter.setFailed(Tab.MY_LIST) },
                    onComplete = {
                        myListItems = items
                        adapter.setItems(Tab.MY_LIST, items)
                        onListShown()
                    }
                )
                .addTo(disposables)
        }
        DLManager.completedVideos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { adapter.setFailed(Tab.OFFLINE) },
                onSuccess = { adapter.setItems(Tab.OFFLINE, it) }
            )
            .addTo(disposables)
    }

    /** The user's list is seen while its page is on screen; the badge is re-evaluated either way. */
    private fun onListShown() {
        if (isHidden || view == null) return
        if (selectedTab == Tab.MY_LIST) NotificationBadgeManager.markSeen(myListItems)
        else NotificationBadgeManager.refresh()
    }
}
