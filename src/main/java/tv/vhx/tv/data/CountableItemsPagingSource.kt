/*
 * Loads a collection's items page by page from the API client for Paging 3. The collection's total
 * is published through a StateFlow that each successful load updates. A null collection id yields
 * one empty page with no keys and a count of 0. Errors other than cancellation become
 * LoadResult.Error.
 */
package tv.vhx.tv.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication

/** Pages (from 1) of a collection's items ([sort] null = site order); [count] is -1 until the first page. */
class CountableItemsPagingSource(private val collectionId: Long?, private val sort: String?) : PagingSource<Int, Item>() {

    /**
     * -1 means no page has loaded yet.
     */
    private val _count = MutableStateFlow(-1)
    val count: StateFlow<Int> = _count

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
        if (collectionId == null) {
            _count.value = 0
            return LoadResult.Page(emptyList(), null, null)
        }
        // The first load has no key and starts at page 1.
        val page = params.key ?: 1
        return try {
            val result = VHXApplication.apiClient.collectionItems(collectionId, page, PAGE_SIZE, sort).await()
            _count.value = result.total
            // With a total of 45, page 2 ends at 40, and 40 < 45, so page 3 follows. Page 3
            // reaches 60, so it is last. An empty page also ends paging.
            val hasNext = page * PAGE_SIZE < result.total && result.items.isNotEmpty()
            // Page 1 has no previous key.
            LoadResult.Page(result.items, if (page > 1) page - 1 else null, if (hasNext) page + 1 else null)
        } catch (error: Exception) {
            // Rethrown so that coroutine cancellation is not turned into a load error.
            if (error is CancellationException) throw error
            LoadResult.Error(error)
        }
    }

    /**
     * Refresh restarts at the page nearest the anchor, as its prevKey plus one. For page 1,
     * prevKey is null, so the refresh key is null and load starts at 1.
     */
    override fun getRefreshKey(state: PagingState<Int, Item>): Int? =
        state.anchorPosition?.let { state.closestPageToPosition(it)?.prevKey?.plus(1) }
}

/**
 * Items per request, also used in the next-page test.
 */
private const val PAGE_SIZE = 20
