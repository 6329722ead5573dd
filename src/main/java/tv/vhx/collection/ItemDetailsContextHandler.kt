/*
 * Applies an item context to the item-details view model, filling in its details, list header,
 * paging data, calls to action or selected season. When the details section is included, it first
 * marks content as loading and builds the details state from the item. A series only gets a season
 * chosen, either from the deep-link season index or from the saved preference. Every other item
 * gets a header, a paging refresh and its calls to action. If there are no seasons, the
 * NoSuchElementException is caught and the loading flag is cleared.
 */
package tv.vhx.collection

import java.util.NoSuchElementException

import kotlinx.coroutines.CoroutineScope

import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.extension.debugLog
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

internal class ItemDetailsContextHandler(
    private val viewModel: ItemDetailsViewModel,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(context: ItemContext<*>?) {
        val item = context?.item ?: return
        if (viewModel.includeDetailsSection) {
            viewModel._isLoadingContent.value = true
            viewModel._itemDetailsViewState.value = viewModel.buildItemDetailsViewStateFromItem(item)
        }
        try {
            if (item !is Collection || item.type != CollectionType.SERIES) {
                // The header is null whenever the details section is excluded, so no header is
                // shown then.
                val itemListHeader: ItemsListHeader? = (if (item is Collection)
                    ItemsListHeader.SortListHeader(item, true)
                else
                    ItemsListHeader.SimpleListHeader(item))
                    .takeIf { viewModel.includeDetailsSection }

                viewModel._itemListHeader.value = itemListHeader
                // Invalidating makes the paging source reload its items.
                viewModel.itemsListPagingSourceFactory.invalidate()
                viewModel.loadCallToActions(item)
            } else { // item is a series: pick the season to show
                viewModel.selectedSeasonId = if (viewModel.deepLinkParameters?.season != null) {
                    viewModel.deepLinkParameters?.season
                        ?.let { seasonIndex ->
                            val seasons = viewModel.loadSeasons(item)
                            // An index past the end falls back to the first season: index 5 with 3
                            // seasons gives the first season's id.
                            if (seasons.size > seasonIndex) seasons[seasonIndex].id else seasons.first().id
                        }
                } else {
                    val seasonId = VHXApplication.preferences.getSelectedSeason(item.id)
                    // A stored value of 0L is treated as no saved season, so the first loaded
                    // season is used.
                    if (seasonId != 0L) seasonId else viewModel.loadSeasons(item).first().id
                }
                // The deep link is cleared after one use, so later calls fall back to the saved
                // preference.
                viewModel.deepLinkParameters = null
            }
        } catch (e: NoSuchElementException) {
            // first() on an empty season list lands here, and loading is switched off so it does
            // not stay on.
            scope.debugLog("ERROR", e)
            viewModel._isLoadingContent.value = false
        }
    }
}
