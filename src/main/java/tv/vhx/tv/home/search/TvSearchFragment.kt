/*
 * Builds a search query from keys forwarded by the activity, shows it in the title, and searches
 * the site API after a pause in typing. Every accepted key cancels the pending search and
 * schedules a new one, so only the last query in a burst is sent. A new search disposes the
 * previous request, so only the latest response updates the results.
 */
package tv.vhx.tv.home.search

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.ItemsPageFragment

/** The query is typed with the keys the activity forwards, and searched once typing pauses. */
class TvSearchFragment : ItemsPageFragment() {

    /**
     * Runs the delayed search on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel the one already posted.
     */
    private val searchRunnable = Runnable { search() }
    /**
     * The in-flight search, disposed when a newer search starts or the fragment is destroyed.
     */
    private var searchDisposable: Disposable? = null
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the hint title before anything is typed.
        showQuery()
    }

    /** Letters, digits and inner spaces extend the query; delete shortens it. */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The character produced by the key. Delete produces none, so it does not match the
        // letter-or-digit test.
        val char = event.unicodeChar.toChar()
        // Returning false leaves the key to the caller, for example delete on an empty query or
        // any other key.
        query = when {
            // Removes the last character only.
            keyCode == KeyEvent.KEYCODE_DEL && query.isNotEmpty() -> query.dropLast(1)
            // A space cannot start the query, but later spaces are kept.
            char.isLetterOrDigit() || (char == ' ' && query.isNotEmpty()) -> query + char
            else -> return false
        }
        showQuery()
        // Example: typing "a" and then "b" 200 ms apart sends a single search for "ab", 400 ms
        // after the "b".
        handler.removeCallbacks(searchRunnable)
        handler.postDelayed(searchRunnable, SEARCH_DELAY)
        return true
    }

    private fun showQuery() {
        // The hint while the query is empty, otherwise the query inside the formatted title.
        title = if (query.isEmpty()) getString(R.string.tv_search_hint) else getString(R.string.tv_search_query, query)
    }

    private fun search() {
        // Cancels the previous request, so a late reply to an older query cannot replace newer
        // results.
        searchDisposable?.dispose()
        // Trailing spaces are trimmed before sending.
        val text = query.trim()
        // Deleting the whole query clears the results without a request.
        if (text.isEmpty()) return showItems(emptyList())
        // Results replace the shown items. Errors are only logged.
        searchDisposable = BrandInteractor.getSiteApiClient().search(text)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::showItems) { debugLog("Search failed", it) }
    }

    /**
     * Cancels a pending search and any request before the fragment is destroyed.
     */
    override fun onDestroy() {
        handler.removeCallbacks(searchRunnable)
        searchDisposable?.dispose()
        super.onDestroy()
    }

    companion object {
        /**
         * The pause after the last key before the search runs, in milliseconds.
         */
        const val SEARCH_DELAY = 400L
    }
}
