/*
 * Builds the TV home browse screen with one header per page. The browse rows from the
 * activity-scoped TvBrowseViewModel come first, and the fixed Library, Search and Settings tabs
 * follow. Each PageRow header's id selects the fragment the fragment factory creates for it. When
 * new rows arrive, the old browse rows are swapped out in front of the fixed tabs, and
 * browseRowCount records how many there are.
 */
package tv.vhx.tv.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Row
import tv.vhx.R
import tv.vhx.tv.home.explore.TvBrowseRowFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment

/** Headers: the browse rows (id = collection id), then Library, Search and Settings. */
class TvHomeFragment : BrowseSupportFragment() {

    /**
     * Holds the browse-row PageRows at the front, followed by the three fixed tab rows.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    /**
     * The number of leading adapter entries that are browse rows, so the next emission knows how
     * many to remove.
     */
    private var browseRowCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app name is shown as the browse title.
        title = getString(R.string.app_name)
        headersState = HEADERS_ENABLED
        // The activity handles back itself (headers first).
        isHeadersTransitionOnBackEnabled = false
        // One factory serves every PageRow. The header id picks the page, and any id that is not a
        // fixed tab is treated as a collection.
        mainFragmentRegistry.registerFragment(PageRow::class.java, object : FragmentFactory<Fragment>() {
            override fun createFragment(row: Any): Fragment = (row as Row).headerItem.let {
                when (it.id) {
                    LIBRARY_TAB_ID -> TvLibraryFragment()
                    SEARCH_TAB_ID -> TvSearchFragment()
                    SETTINGS_TAB_ID -> TvSettingsFragment()
                    else -> TvBrowseRowFragment.newInstance(it.id, it.name)
                }
            }
        })
        // The fixed tabs are added once, in this order, and stay after the browse rows.
        mapOf(LIBRARY_TAB_ID to R.string.lists_my_list_tab, SEARCH_TAB_ID to R.string.home_tab_search, SETTINGS_TAB_ID to R.string.tv_settings_title)
            .forEach { (id, name) -> rowsAdapter.add(PageRow(HeaderItem(id, getString(name)))) }
        // Set after the fixed tabs are added, so the first layout already has them.
        adapter = rowsAdapter
        val browseViewModel: TvBrowseViewModel by activityViewModels()
        // Example: a first emission of 5 rows removes nothing and inserts 5 rows at index 0. A
        // later emission of 3 rows removes those 5 and inserts 3, and the fixed tabs then start at
        // index 3.
        browseViewModel.rows.observe(this) { rows ->
            rowsAdapter.removeItems(0, browseRowCount)
            // A collection with a null title gets an empty header name.
            rowsAdapter.addAll(0, rows.map { PageRow(HeaderItem(it.id, it.title.orEmpty())) })
            browseRowCount = rows.size
        }
    }

    /** The selected position, or -1 when there is no such header. */
    fun setSelectedTab(tabId: Long): Int {
        // Scans the adapter in order and takes the first header whose id matches.
        val position = (0 until rowsAdapter.size()).firstOrNull { (rowsAdapter[it] as Row).headerItem.id == tabId } ?: return -1
        // Moves the browse selection to the matching header.
        selectedPosition = position
        return position
    }

    companion object {
        // Negative: never a collection id.
        const val LIBRARY_TAB_ID = -2L
        /**
         * Any id below zero bypasses the collection branch of the factory.
         */
        const val SEARCH_TAB_ID = -3L
        const val SETTINGS_TAB_ID = -4L
    }
}
