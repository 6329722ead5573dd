/*
 * Holds the state behind an item details screen: a header section with description, metadata and
 * call-to-action buttons, plus a paged list of child items. loadItem drives the flow: it publishes
 * the item context and details state, picks a season for a series, then loads call-to-actions.
 * Each change to the item context, ordering or selected season invalidates the paging source
 * factory, which rebuilds its source from the current item and season. The list flow merges paged
 * items with an optional season header, and UI events are forwarded to uiActions, which may be
 * null.
 */
package tv.vhx.collection

import android.text.SpannableString
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.InvalidatingPagingSourceFactory
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.insertHeaderItem
import androidx.paging.map
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.tv.data.CountableItemsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.ui.item.listing.header.ItemsListHeader
import tv.vhx.util.DeepLinkHelper

class ItemDetailsViewModel(hideDetailsSection: Boolean) : ViewModel() {

    /**
     * Callbacks into the hosting screen; every call goes through the nullable uiActions, so events
     * raised while it is unset are dropped.
     */
    interface UiActions {

        fun showErrorMessage(error: Exception)
        fun showOptionsDialogForItem(itemContext: ItemContext<*>)
        fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>)
        fun onItemsListAction(itemsListAction: ItemsListAction)
        fun showMetadataSearch(searchableMetadata: SearchableMetadata)
        fun setReminder(itemContext: ItemContext<*>)
        fun navigateTo(navigationTarget: NavigationTarget)
    }

    class Factory(
        private val hideDetailsSection: Boolean
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds an ItemDetailsViewModel with the configured flag.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ItemDetailsViewModel(hideDetailsSection) as T
        }
    }

    var uiActions: UiActions? = null

    private var loadCtaJob: Job? = null
    /**
     * Set each time the invalidating factory builds a new source, so it always refers to the
     * source backing the current page generation.
     */
    private var latestItemsPagingSource: CountableItemsPagingSource? = null

    internal val _isLoadingContent = MutableStateFlow(false)
    val isLoadingContent: StateFlow<Boolean> = _isLoadingContent

    var includeDetailsSection: Boolean = !hideDetailsSection

    private val _itemContext = MutableStateFlow<ItemContext<*>?>(null)
    val itemContext: StateFlow<ItemContext<*>?> = _itemContext

    internal val _itemDetailsViewState = MutableStateFlow<ItemDetailsView.State?>(null)
    val itemDetailsViewState: StateFlow<ItemDetailsView.State?> = _itemDetailsViewState

    private val _shouldOpenParentalGateLiveData = MutableLiveData<Pair<Boolean, CallToAction>>()
    val shouldOpenParentalGateLiveData: MutableLiveData<Pair<Boolean, CallToAction>> =
        _shouldOpenParentalGateLiveData

    internal val _itemListHeader = MutableStateFlow<ItemsListHeader?>(null)

    private val itemsTotal: Int?
        get() {
            // Null when no source exists yet or its count is negative; a count of 0 is kept.
            return latestItemsPagingSource?.count?.value?.takeIf { it >= 0 }
        }

    var currentOrdering: SortItemsDialogFactory.Ordering = SortItemsDialogFactory.Ordering.Default
        set(value) {
            // Invalidating only on a real change avoids reloading the list when the same ordering
            // is chosen again.
            if (field != value) {
                field = value
                itemsListPagingSourceFactory.invalidate()
            }
        }

    internal val itemsListPagingSourceFactory = InvalidatingPagingSourceFactory {

        // Null when there is no item yet, or when the item is a series and no season has been
        // chosen yet.
        val contentType: ItemsPagingSourceFactory.ContentType? =
            itemContext.value?.let { itemContext ->
                if (itemContext.item is Collection) {
                    // A series lists the episodes of its selected season, not its own children, so
                    // the season id is used as the collection id.
                    if (itemContext.item.type == CollectionType.SERIES) {
                        selectedSeasonId?.let { seasonId ->
                            ItemsPagingSourceFactory.ContentType.Collection(
                                id = seasonId,
                                ordering = currentOrdering.param,
                            )
                        }
                    } else {
                        ItemsPagingSourceFactory.ContentType.Collection(
                            id = itemContext.item.id,
                            ordering = currentOrdering.param,
                        )
                    }
                } else {
                    // Items that are not collections take their content type from the item context
                    // itself.
                    ItemsPagingSourceFactory.ContentType.from(itemContext)
                }
            }

        ItemsPagingSourceFactory(contentType).create()
            .also {
                latestItemsPagingSource = it
            }
    }

    /**
     * Pages of 20 items, with the next page requested when within 5 items of the end; without
     * placeholders the list length grows only as pages arrive.
     */
    private val itemsListPagerFlow: Flow<PagingData<ItemContext<Item>>> = Pager(
        config = PagingConfig(
            pageSize = 20,
            prefetchDistance = 5,
            enablePlaceholders = false
        ),
        pagingSourceFactory = itemsListPagingSourceFactory
    )
        .flow
        .map { pagingData -> pagingData.map { item -> ItemContext(item) } }
        .cachedIn(viewModelScope)

    /**
     * Re-emits whenever either the pages or the header change, so setting a season header updates
     * the list without reloading its pages.
     */
    val itemContentFlow: Flow<PagingData<ItemsPagingAdapter.ListItem>> = combine(
        itemsListPagerFlow,
        _itemListHeader
    ) { pagingData, header ->
        val listItems = pagingData.map<ItemContext<Item>, ItemsPagingAdapter.ListItem> {
            ItemsPagingAdapter.ListItem.Content(it)
        }
        if (header != null) {
            // The header goes before the first content item.
            listItems.insertHeaderItem(item = ItemsPagingAdapter.ListItem.Header(header))
        } else {
            listItems
        }
    }.cachedIn(viewModelScope)

    /**
     * Setting null only clears the field; a non-null id is also stored per series and starts
     * loading that season's section, header and call-to-actions.
     */
    var selectedSeasonId: Long? = null
        set(value) {
            field = value
            if (value != null) {
                itemContext.value?.item?.let { item ->
                    VHXApplication.preferences.setSelectedSeason(itemId = item.id, seasonId = value)
                    loadSelectedSeason(item, value)
                }
            }
        }

    var deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null

    init {
        viewModelScope.launch(Dispatchers.Default) {
            // The state flow starts at null, so this also invalidates once at startup;
            // collectLatest skips invalidations for contexts replaced before they are handled.
            _itemContext.collectLatest {
                itemsListPagingSourceFactory.invalidate()
            }
        }
    }

    /**
     * Runs on Dispatchers.Default. The context and details state are set before the
     * call-to-actions are loaded, because loadCallToActions writes into the details state with a
     * null-safe update and would otherwise have nothing to change.
     */
    fun <T : Item> loadItem(asyncItem: Single<T>) = viewModelScope.launch(Dispatchers.Default) {
        try {
            val item = asyncItem.await()

            _itemContext.value = ItemContext(item)
            _itemDetailsViewState.value = buildItemDetailsViewStateFromItem(item)

            if (item is Collection && item.type == CollectionType.SERIES) {
                // A stored value of 0 counts as no saved season, so the first season from the API
                // is used; if that list is empty the id stays null and the list has no content
                // type.
                selectedSeasonId = VHXApplication.preferences.getSelectedSeason(item.id).takeIf { it != 0L }
                    ?: loadSeasons(item).firstOrNull()?.id
            }

            // For a series, the setter above has already started loadSelectedSeason, which later
            // calls loadCallToActions again with the section id and cancels this job.
            loadCallToActions(item, selectedSeasonId?.let { CallToActionFactory.Config(it) })
        } catch (error: Exception) {
            uiActions?.showErrorMessage(error)
        }
    }

    internal suspend fun loadSeasons(series: Item): List<Collection> =
        withContext(Dispatchers.Default) {
            try {
                val collectionSection = VHXApplication.apiClient.getCollectionSections(series.id)
                    .await()

                // Any failure, network or parsing, becomes an empty list, so loadItem never sees
                // an error from this call.
                collectionSection.getSeasons()
            } catch (error: Exception) {
                emptyList()
            }
        }

    internal fun buildItemDetailsViewStateFromItem(item: Item): ItemDetailsView.State {
        // The listener captures this item, so the options dialog always opens for the item the
        // state was built from.
        val listener = { action: ItemHeaderView.State.Action ->
            when (action) {
                is ItemHeaderView.State.Action.MetadataSelected -> {
                    uiActions?.showMetadataSearch(action.metadata)
                }
                ItemHeaderView.State.Action.OptionsSelected -> {
                    uiActions?.showOptionsDialogForItem(ItemContext(item))
                }
                is ItemHeaderView.State.Action.ItemReferenceSelected -> {
                }
            }
        }

        val itemHeaderViewState =
            ItemHeaderViewStateFactory.from(ItemContext(item), listener = listener)

        // Items that are not MetadataHolder get empty cast, crew and tags lists. The description
        // always starts Collapsed.
        val itemDescriptionAndMetadata = ItemDetailsView.State(
            headerViewState = itemHeaderViewState,
            descriptionText = SpannableString(item.getDescriptionHtml()),
            expandState = ItemDetailsView.State.ExpandState.Collapsed,
            cast = (item as? MetadataHolder)?.metadata?.cast ?: emptyList(),
            crew = (item as? MetadataHolder)?.metadata?.crew ?: emptyList(),
            tags = (item as? MetadataHolder)?.metadata?.tags ?: emptyList(),

            ) { action ->
            when (action) {
                is ItemDetailsView.State.Action.MetadataSelected -> {
                    uiActions?.showMetadataSearch(action.searchableMetadata)
                }
                is ItemDetailsView.State.Action.ExpandButtonPressed -> {
                    // Expanded and Collapsed toggle into each other; AlwaysExpanded has no toggle.
                    when (action.currentState) {
                        ItemDetailsView.State.ExpandState.AlwaysExpanded -> {
                        }
                        ItemDetailsView.State.ExpandState.Collapsed -> {
                            updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Expanded)
                        }
                        ItemDetailsView.State.ExpandState.Expanded -> {
                            updateDescriptionExpandedState(ItemDetailsView.State.ExpandState.Collapsed)
                        }
                    }
                }
            }
        }

        return itemDescriptionAndMetadata
    }

    private fun updateDescriptionExpandedState(
        expandState: ItemDetailsView.State.ExpandState
    ) {
        // Skips the update when the state already matches, so the state flow is not written
        // needlessly.
        if (expandState == _itemDetailsViewState.value?.expandState) return
        // A null details state stays null, so the toggle does nothing before an item is loaded.
        _itemDetailsViewState.update { it?.copy(expandState = expandState) }
    }

    internal fun loadCallToActions(
        item: Item,
        config: CallToActionFactory.Config? = null
    ) {
        // Only the most recent request may write call-to-actions; the older job is cancelled so
        // stale results cannot overwrite newer ones. The new job waits for the old one to end, so the
        // old job's finally cannot clear the loading flag the new job has set.
        val cancelledJob = loadCtaJob?.apply { cancel() }
        // The job reference is replaced before the new job starts, so a later call cancels this
        // job even while it is still waiting in join.
        loadCtaJob = viewModelScope.launch(Dispatchers.Default) {
            cancelledJob?.join()
            try {
                _isLoadingContent.value = true

                val callToActions =
                    CallToActionFactory().getCallToActions(target = item, config = config)
                _itemDetailsViewState.update { it?.copy(callToActions = callToActions) }
            } catch (error: Exception) {
                // A job replaced by a newer one is not an error to show.
                if (error !is CancellationException) uiActions?.showErrorMessage(error)
            } finally {
                // Runs on success, failure and cancellation alike.
                _isLoadingContent.value = false
            }
        }
    }

    internal fun onCallToActionButtonPressed(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.Authenticate,
            is CallToAction.Subscribe,
            is CallToAction.HowToWatch,
            is CallToAction.Purchase -> {
                // With the gate on, the action is only posted together with true for the screen to
                // handle; no routing happens here.
                if (ParentalGateInteractor.isParentalGateEnabled()) {
                    _shouldOpenParentalGateLiveData.value = true to callToAction
                } else {
                    val router = CallToActionRouter(Screen.COLLECTION_DETAIL)
                    val target = router.getTargetFor(callToAction)
                    uiActions?.navigateTo(target)
                }
            }
            is CallToAction.HowToUpgrade -> {}
            is CallToAction.PreOrdered -> {}
            is CallToAction.ResumeWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
            is CallToAction.StartOver -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.StartWatching -> uiActions?.onStartWatchingPressed(callToAction.itemContext)
            is CallToAction.WatchLive -> {}
        }
    }

    /**
     * Performs the same routing as the ungated branch above, for use after the gate has been
     * passed.
     */
    fun navigateToTarget(callToAction: CallToAction) {
        val router = CallToActionRouter(Screen.COLLECTION_DETAIL)
        val target = router.getTargetFor(callToAction)
        uiActions?.navigateTo(target)
    }

    private fun loadSelectedSeason(series: Item, seasonId: Long) =
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // Fetches only the section for the chosen season of this series.
                val section = VHXApplication.apiClient.getCollectionSection(
                    collectionId = series.id,
                    sectionId = seasonId
                ).await()

                // The header is published before the invalidation, so the rebuilt list appears
                // with the new season's header in place.
                _itemListHeader.value = ItemsListHeader(
                    collectionSection = section,
                    isSeasonReversed = false
                )
                // The rebuilt source reads selectedSeasonId, which the setter assigned before
                // launching this job.
                itemsListPagingSourceFactory.invalidate()

                // The call-to-actions are tied to the loaded section's id, so they match the
                // season being shown.
                loadCallToActions(
                    series,
                    CallToActionFactory.Config(section.id)
                )
            } catch (error: Exception) {
                uiActions?.showErrorMessage(error)
            }
        }

    /**
     * Does nothing until an item has been loaded, and keeps the season config for a series.
     */
    fun reloadCallToActions() {
        itemContext.value?.item?.let { item ->
            loadCallToActions(item, selectedSeasonId?.let { CallToActionFactory.Config(it) })
        }
    }
}
