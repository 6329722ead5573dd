/*
 * Shows one collection's items page by page from the site API. The first page loads on create.
 * After that, a selection listener asks for another page as the selection nears the end of the
 * adapter, and total and loading decide whether a request may start. Each page is appended to
 * itemsAdapter, whose size also gives the next page number.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import androidx.core.os.bundleOf
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.ItemsPageFragment

/** A browse row's items; the next page loads when the selection nears the end. */
class TvBrowseRowFragment : ItemsPageFragment() {

    /**
     * Holds the page requests so that they are cleared in onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Starts unbounded so that the first request always runs, and is then set from each page's
     * total.
     */
    private var total = Int.MAX_VALUE
    /**
     * Blocks a second request while one is in flight.
     */
    private var loading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title and the collection id both come from the arguments written by newInstance.
        title = requireArguments().getString("title")
        // Prefetches when the selected item lies within two rows (COLUMNS * 2) of the last loaded
        // item.
        setOnItemViewSelectedListener { _, item, _, _ ->
            if (itemsAdapter.indexOf(item) >= itemsAdapter.size() - COLUMNS * 2) loadNextPage()
        }
        // The first page loads without waiting for a selection.
        loadNextPage()
    }

    /**
     * Example: with 48 items loaded and a PAGE_SIZE of 24, this requests page 3 (48 / 24 + 1).
     */
    private fun loadNextPage() {
        // Stops once the adapter holds the reported total, or while a request is pending.
        if (loading || itemsAdapter.size() >= total) return
        // Set before the request, and reset by doFinally after both success and error.
        loading = true
        // A failed page is only logged, so total stays the same and a later selection near the end
        // can try again.
        BrandInteractor.getSiteApiClient()
            .collectionItems(requireArguments().getLong("collection_id"), itemsAdapter.size() / PAGE_SIZE + 1, PAGE_SIZE)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = false }
            .subscribe({ page ->
                itemsAdapter.addAll(itemsAdapter.size(), page.items)
                // An empty page ends the list, whatever the total.
                total = if (page.items.isEmpty()) itemsAdapter.size() else page.total
            }, { debugLog("Collection items not loaded", it) })
            .addTo(disposables)
    }

    /**
     * Clears the pending requests before the fragment goes away.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Both the page size sent to the API and the divisor that turns the item count into a page
         * number.
         */
        const val PAGE_SIZE = 24

        /**
         * The caller's collection id and title are stored in the arguments.
         */
        fun newInstance(collectionId: Long, title: String?) =
            TvBrowseRowFragment().apply { arguments = bundleOf("collection_id" to collectionId, "title" to title) }
    }
}
