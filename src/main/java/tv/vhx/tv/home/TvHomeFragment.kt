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
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.home.explore.TvBrowseRowFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TvSettingsFragment

/**
 * The TV home screen: a header per browse row (collection ids are the header ids), then Library,
 * Search and Settings; the selected header's page is shown next to the headers.
 */
class TvHomeFragment : BrowseSupportFragment() {

    private val browseViewModel: TvBrowseViewModel by activityViewModels()
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
    private var browseRowCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        headersState = HEADERS_ENABLED
        // The activity handles back itself (headers first), so no back stack entries are added here.
        isHeadersTransitionOnBackEnabled = false
        mainFragmentRegistry.registerFragment(PageRow::class.java, PageFactory())

        rowsAdapter.add(PageRow(HeaderItem(LIBRARY_TAB_ID, getString(R.string.tv_library_title))))
        rowsAdapter.add(PageRow(HeaderItem(SEARCH_TAB_ID, getString(R.string.tv_search_title))))
        rowsAdapter.add(PageRow(HeaderItem(SETTINGS_TAB_ID, getString(R.string.tv_settings_title))))
        adapter = rowsAdapter

        browseViewModel.rows.observe(this) { collections -> showBrowseRows(collections) }
    }

    /** Puts the browse rows before the fixed headers, replacing the previous ones. */
    private fun showBrowseRows(collections: List<Collection>) {
        if (browseRowCount > 0) rowsAdapter.removeItems(0, browseRowCount)
        rowsAdapter.addAll(0, collections.map { PageRow(HeaderItem(it.id, it.title.orEmpty())) })
        browseRowCount = collections.size
    }

    /** Selects the header with [tabId]; returns its position, or -1 when there is no such header. */
    fun setSelectedTab(tabId: Long): Int {
        val position = (0 until rowsAdapter.size())
            .firstOrNull { (rowsAdapter.get(it) as Row).headerItem.id == tabId } ?: return -1
        selectedPosition = position
        return position
    }

    private class PageFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {
        override fun createFragment(row: Any): Fragment {
            val header = (row as Row).headerItem
            return when (header.id) {
                LIBRARY_TAB_ID -> TvLibraryFragment()
                SEARCH_TAB_ID -> TvSearchFragment()
                SETTINGS_TAB_ID -> TvSettingsFragment()
                else -> TvBrowseRowFragment.newInstance(header.id, header.name)
            }
        }
    }

    companion object {
        // Negative, so they never equal a collection id.
        const val LIBRARY_TAB_ID = -2L
        const val SEARCH_TAB_ID = -3L
        const val SETTINGS_TAB_ID = -4L
    }
}
