package tv.vhx.tv.home.explore

import android.os.Bundle
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.ItemsPageFragment

/** The items of one browse row's collection; the next page loads when the selection nears the end. */
class TvBrowseRowFragment : ItemsPageFragment() {

    private val disposables = CompositeDisposable()
    private var total = Int.MAX_VALUE
    private var loading = false

    private val collectionId: Long get() = requireArguments().getLong(KEY_COLLECTION_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(KEY_TITLE)
        setOnItemViewSelectedListener { _, item, _, _ ->
            if (itemsAdapter.indexOf(item) >= itemsAdapter.size() - COLUMNS * 2) loadNextPage()
        }
        loadNextPage()
    }

    private fun loadNextPage() {
        if (loading || itemsAdapter.size() >= total) return
        loading = true
        BrandInteractor.getSiteApiClient()
            .collectionItems(collectionId, page = itemsAdapter.size() / PAGE_SIZE + 1, perPage = PAGE_SIZE)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = false }
            .subscribe({ page ->
                total = page.total
                itemsAdapter.addAll(itemsAdapter.size(), page.items)
                // An empty page means the server has nothing more, whatever total it gave.
                if (page.items.isEmpty()) total = itemsAdapter.size()
            }, { error -> debugLog("Collection items not loaded", error) })
            .addTo(disposables)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val KEY_COLLECTION_ID = "collection_id"
        private const val KEY_TITLE = "title"
        const val PAGE_SIZE = 24

        fun newInstance(collectionId: Long, title: String?) = TvBrowseRowFragment().apply {
            arguments = bundleOf(KEY_COLLECTION_ID to collectionId, KEY_TITLE to title)
        }
    }
}
