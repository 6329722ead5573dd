package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.ItemListScreen
import tv.vhx.home.openItemDetails
import tv.vhx.interactors.brand.BrandInteractor

/** The search tab: a query field and the site's items matching it. */
class SearchFragment : BaseFragment() {

    private var screen: ItemListScreen? = null
    private var queryField: EditText? = null
    private var searchDisposable: Disposable? = null

    /** The last query searched for (kept until the view exists when set from a search intent). */
    var query: String? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        screen = ItemListScreen(view) { openItemDetails(it) }
        queryField = view.findViewById<EditText>(R.id.search_query).apply {
            setOnEditorActionListener { field, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) search(field.text.toString())
                actionId == EditorInfo.IME_ACTION_SEARCH
            }
        }
        query?.let { search(it) }
    }

    override fun onDestroyView() {
        searchDisposable?.dispose()
        screen = null
        queryField = null
        super.onDestroyView()
    }

    /**
     * Searches the site for [query] and lists the results; when the screen is not built yet the
     * query waits for it. A blank query clears the results.
     */
    fun search(query: String) {
        this.query = query
        val screen = screen ?: return
        if (queryField?.text?.toString() != query) queryField?.setText(query)
        (activity as? HomeActivity)?.takeIf { isHidden }?.selectTab(HomeTabBarItem.SEARCH)
        searchDisposable?.dispose()
        if (query.isBlank()) {
            screen.showItems(emptyList())
            return
        }
        screen.showLoading()
        searchDisposable = BrandInteractor.getSiteApiClient().search(query.trim())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { screen.showError() },
                onSuccess = { screen.showItems(it) }
            )
    }
}
