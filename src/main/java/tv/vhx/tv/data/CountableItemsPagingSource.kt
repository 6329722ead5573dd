package tv.vhx.tv.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.vimeo.player.ott.models.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication

/**
 * Pages (numbered from 1) of a collection's items from the site API, sorted by [sort] (null = the
 * site's order). [count] is the listing's total, -1 until the first page arrives. A null
 * [collectionId] is a listing with nothing in it.
 */
class CountableItemsPagingSource(
    private val collectionId: Long?,
    private val sort: String?
) : PagingSource<Int, Item>() {

    private val _count = MutableStateFlow(-1)
    val count: StateFlow<Int> = _count

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> {
        if (collectionId == null) {
            _count.value = 0
            return LoadResult.Page(emptyList(), prevKey = null, nextKey = null)
        }
        val page = params.key ?: 1
        return try {
            // The page size is fixed (not params.loadSize) so page numbers map to the same offsets
            // on every load.
            val itemsPage = withContext(Dispatchers.IO) {
                VHXApplication.apiClient.collectionItems(collectionId, page, PAGE_SIZE, sort).await()
            }
            _count.value = itemsPage.total
            LoadResult.Page(
                data = itemsPage.items,
                prevKey = if (page > 1) page - 1 else null,
                nextKey = if (page * PAGE_SIZE < itemsPage.total && itemsPage.items.isNotEmpty()) page + 1 else null
            )
        } catch (error: Exception) {
            LoadResult.Error(error)
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Item>): Int? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor) ?: return null
        return page.prevKey?.plus(1) ?: page.nextKey?.minus(1)
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
