/*
 * Runs a site search from a text field and shows the results through ItemListFragment's load. The
 * query is kept in a field that outlives the view. This lets the text listener tell typed text
 * from text set by search(), and lets a recreated view run the last query again.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import io.reactivex.Single
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.ItemListFragment
import tv.vhx.interactors.brand.BrandInteractor

/** The search tab: the site's items matching the typed query. */
class SearchFragment : ItemListFragment(R.layout.fragment_search) {

    private var queryField: EditText? = null
    /**
     * Survives onDestroyView, so onViewCreated searches it again.
     */
    private var query = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        queryField = view.findViewById<EditText>(R.id.search_query).apply {
            // Text equal to query is skipped, so setText inside search() does not start a second
            // search.
            doAfterTextChanged { if (it.toString() != query) search(it.toString()) }
        }
        search(query)
    }

    override fun onDestroyView() {
        queryField = null
        super.onDestroyView()
    }

    /** Searches for [query] (a search intent's one also selects this tab); blank clears the results. */
    fun search(query: String) {
        this.query = query
        // Keeps the field in step when search is called from outside, and a null field just stores
        // the query. When the fragment is hidden inside a HomeActivity, the search tab is selected
        // as well.
        if (queryField?.text?.toString() != query) queryField?.setText(query)
        (activity as? HomeActivity)?.takeIf { isHidden }?.selectTab(HomeTabBarItem.SEARCH)
        // Blank queries load an empty list with no request. Others are trimmed, so " cat "
        // searches "cat" while query keeps the spaces.
        load(if (query.isBlank()) Single.just(emptyList()) else BrandInteractor.getSiteApiClient().search(query.trim()))
    }
}
