/*
 * Shows one collection as a list: a details header joined with a paged item list, both fed by an
 * ItemDetailsViewModel scoped to this fragment. loadCollection starts the work: it fetches the
 * collection once, opens a requested video on top, settles a deep-linked season through a second
 * view model, then has the main view model load and, for non-series, runs the context handler. The
 * view model reports back through the UiActions methods, each posted to the main thread by onMain.
 * Call-to-action presses may pass a parental gate first, tied to this screen by GATE_EVENT.
 */
package tv.vhx.collection

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.provider.CalendarContract.Events
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.ott.models.video.OttVideo
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.item.listing.ItemsPagingAdapter
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment

/** A collection's details above its item list; opened with a video, only the list, with the video on top. */
class CollectionDetailsFragment : BaseFragment(), ItemDetailsViewModel.UiActions {

    /**
     * True only when the arguments hold a video id, which newInstance puts only for a non-null
     * videoId.
     */
    val forceHideDetails get() = arguments?.containsKey(ARG_VIDEO_ID) == true

    /**
     * Keyed by the class name; ViewModelProvider returns the existing instance under that key, so
     * the factory, and with it forceHideDetails, only counts the first time.
     */
    private val viewModel by lazy { viewModel(ItemDetailsViewModel::class.java.name, forceHideDetails) }
    private val navigation get() = activity as? NavigationController
    /**
     * Null until a Collection has loaded; openVideo uses it as the video's default parent.
     */
    private val parent get() = (viewModel.itemContext.value?.item as? Collection)?.let { ContextParent(it.id, it.title) }

    /**
     * Different keys give separate view models in this fragment's store, which is how the season
     * picker stays apart from the shown one.
     */
    private fun viewModel(key: String, hideDetails: Boolean) =
        ViewModelProvider(this, ItemDetailsViewModel.Factory(hideDetails))[key, ItemDetailsViewModel::class.java]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything loads, so the view model's callbacks land on this fragment.
        viewModel.uiActions = this
        val gateAction = viewModel.shouldOpenParentalGateLiveData
        // Marked handled when the gate opens; a correct answer runs the action once the gate is gone.
        gateAction.observe(this) { (shouldOpen, callToAction) ->
            if (!shouldOpen) return@observe
            // Setting the value re-runs this observer with false, which returns at once; keeping
            // callToAction lets the answer observer below find the action after the gate opens.
            gateAction.value = false to callToAction
            ParentalGateInteractor.createParentalGateOrDoAction(navigation, GATE_EVENT) { viewModel.navigateToTarget(callToAction) }
        }
        // Answers to gates opened by other screens carry another event name and are ignored, as
        // are answers that arrive when no action is kept.
        ParentalGateInteractor.answerResultLiveData.observe(this) { answer ->
            val callToAction = gateAction.value?.second ?: return@observe
            if (answer?.isCorrect == true && answer.eventName == GATE_EVENT) {
                // The action waits for the gate to close, so navigation does not happen beneath
                // the gate.
                ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                    viewModel.navigateToTarget(callToAction)
                }
            }
        }
        // A retained view model already holds the item after recreation, so only a fresh one
        // triggers the load.
        if (viewModel.itemContext.value == null) loadCollection(requireArguments())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_collection_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A ConcatAdapter lets the details header and the paged items scroll as one list.
        val list: RecyclerView = view.findViewById(R.id.collection_details_list)
        val progress: View = view.findViewById(R.id.collection_details_progress)
        val itemsAdapter = ItemsPagingAdapter(::onItemsListAction)
        val details = ItemDetailsView(requireContext())
        // Without these params the RecyclerView would give the header the layout manager's
        // default, wrap-content width instead of the full list width.
        details.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        details.onCallToActionPressed = viewModel::onCallToActionButtonPressed
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = if (viewModel.includeDetailsSection) ConcatAdapter(ViewAdapter(details), itemsAdapter) else itemsAdapter
        viewLifecycleOwner.lifecycleScope.launch {
            // Collectors start each time the view reaches STARTED and are cancelled on stop, so
            // nothing renders into a stopped view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.itemDetailsViewState.collect { it?.let(details::render) } }
                launch { viewModel.isLoadingContent.collect { progress.isVisible = it } }
                // collectLatest cancels the suspended submitData of the old PagingData when a new
                // one arrives, such as after a new ordering.
                viewModel.itemContentFlow.collectLatest(itemsAdapter::submitData)
            }
        }
        // Offers notifications (of new items) where the catalog's collections open.
        (activity as? HomeActivity)?.showPushPermissionDialogIfNeeded(screen = Screen.COLLECTION_DETAIL)
    }

    /**
     * Shows the collection of [bundle] (new arguments of a reused screen too). loadItem loads a
     * series' saved season once: a deep-link season is first picked by the context handler on a
     * view model showing nothing, and saved. Other collections get their list header from the handler.
     */
    fun loadCollection(bundle: Bundle) {
        // setArguments throws once state is saved, so then the new bundle only drives this load
        // without being stored.
        if (bundle !== arguments && !isStateSaved) arguments = bundle
        // getLong gives 0 when the key is absent.
        val collectionId = bundle.getLong(ARG_COLLECTION_ID)
        // NO_ID marks a missing video, as newInstance without a videoId.
        val videoId = bundle.getLong(ARG_VIDEO_ID, NO_ID)
        @Suppress("DEPRECATION")
        val params = bundle.getSerializable(ARG_PARAMS) as? DeepLinkParameters
        // cache() makes the request run once, shared by the await below and by loadItem.
        val collection = VHXApplication.apiClient.collection(collectionId).get().cache()
        // The fragment's scope, not the view's, so the load goes on while the view is recreated.
        lifecycleScope.launch {
            // A failed fetch becomes null: a requested video still opens, with a null parent.
            val item = runCatching { collection.await() }.getOrNull()
            // The explicit parent replaces openVideo's default, even when it is null.
            if (videoId != NO_ID) openVideo(videoId, item?.let { ContextParent(it.id, it.title) }, params)
            val series = item?.takeIf { it.type == CollectionType.SERIES }
            // Runs only for a series opened with a deep-link season; selectedSeasonId is reset
            // first so a value left by an earlier load is never saved.
            if (series != null && params?.season != null) viewModel(SEASON_PICKER, true).apply {
                selectedSeasonId = null
                deepLinkParameters = params
                ItemDetailsContextHandler(this, this@launch)(ItemContext(series))
                selectedSeasonId?.let { VHXApplication.preferences.setSelectedSeason(series.id, it) }
            }
            // join waits for the load so the item context read next belongs to this load.
            viewModel.loadItem(collection).join()
            // The id check skips a context of an earlier collection, e.g. a reused screen showing
            // collection 5 gets the bundle of 9 while the view model still holds 5.
            val itemContext = viewModel.itemContext.value?.takeIf { item != null && series == null && it.item.id == collectionId }
            if (itemContext != null) ItemDetailsContextHandler(viewModel, this)(itemContext)
        }
    }

    /**
     * The tag is the video id as text.
     */
    private fun openVideo(id: Long, parent: ContextParent? = this.parent, params: DeepLinkParameters? = null) =
        navigation?.navigateToFragment(VideoDetailsFragment.newInstance(id, parent, params), id.toString())

    /**
     * Falls back to a generic text when the exception has no message.
     */
    override fun showErrorMessage(error: Exception) = onMain {
        Toast.makeText(context, error.message ?: getString(R.string.item_details_error), Toast.LENGTH_SHORT).show()
    }

    /** Offers adding the item to My List, or removing it. */
    override fun showOptionsDialogForItem(itemContext: ItemContext<*>) = onMain {
        val item = itemContext.item
        UserController.withMyListManager {
            // The choice is fixed when the dialog opens; the one offered option toggles
            // membership.
            val inList = item in items
            val option = getString(if (inList) R.string.item_options_remove_from_list else R.string.item_options_add_to_list)
            // Success needs no action because add and remove update the manager's items; an error
            // is wrapped and shown through onMain, whatever thread it arrives on.
            AlertDialog.Builder(context).setTitle(item.title).setItems(arrayOf(option)) { _, _ ->
                (if (inList) remove(item) else add(item)).subscribe({}, { showErrorMessage(Exception(it)) })
            }.show()
        }
    }

    override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) = onMain { openVideo(itemContext.item.id) }

    /**
     * Sorting hands the dialog's choice to the view model; a selected item opens by its type, and
     * other item types do nothing.
     */
    override fun onItemsListAction(itemsListAction: ItemsListAction) = onMain {
        when (itemsListAction) {
            is ItemsListAction.SortSelected -> SortItemsDialogFactory.create(requireContext(), viewModel.currentOrdering) {
                viewModel.currentOrdering = it
            }.show()
            is ItemsListAction.ItemSelected -> when (val item = itemsListAction.itemContext.item) {
                is OttVideo -> openVideo(item.id)
                is Collection -> navigation?.navigateToFragment(newInstance(item.id), item.id.toString())
                is ExtraFile -> navigation?.navigateToAsyncIntent(ExtraFileController.openIntent(item))
            }
        }
    }

    /**
     * Tagged by the class name, not by the metadata.
     */
    override fun showMetadataSearch(searchableMetadata: SearchableMetadata) = onMain {
        navigation?.navigateToFragment(MetadataSearchFragment.newInstance(searchableMetadata), MetadataSearchFragment::class.java.name)
    }

    /** Opens the calendar with an event at the live event's start. */
    override fun setReminder(itemContext: ItemContext<*>) = onMain {
        // Non-video items send a null begin time.
        val item = itemContext.item
        try {
            startActivity(Intent(Intent.ACTION_INSERT, Events.CONTENT_URI).putExtra(Events.TITLE, item.title)
                .putExtra(EXTRA_EVENT_BEGIN_TIME, (item as? OttVideo)?.liveStartsAt))
        } catch (error: Exception) {
            // startActivity throws ActivityNotFoundException when no app takes the insert, which
            // ends here as a toast.
            showErrorMessage(error)
        }
    }

    override fun navigateTo(navigationTarget: NavigationTarget) = onMain { navigation?.navigateTo(navigationTarget) }

    /** The view model calls from worker threads. */
    private fun onMain(block: () -> Unit) {
        // isAdded is checked when the post runs, so a callback arriving after the fragment left is
        // dropped.
        VHXApplication.uiHandler.post { if (isAdded) block() }
    }

    /**
     * One row holding the same details view; the flow renders into that view directly, so binding
     * does nothing.
     */
    private class ViewAdapter(val view: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(view) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        override fun getItemCount() = 1
    }

    companion object {
        private const val ARG_COLLECTION_ID = "collectionId"
        private const val ARG_VIDEO_ID = "videoId"
        private const val ARG_PARAMS = "params"
        /**
         * Default of getLong for the video id, telling "no video" apart from a real id.
         */
        private const val NO_ID = -1L
        /**
         * Ties parental gate answers to this screen's call to action.
         */
        private const val GATE_EVENT = "CollectionDetailsFragment.callToAction"
        /**
         * Key of the season picker view model, apart from the main one.
         */
        private const val SEASON_PICKER = "seasonPicker"

        fun newInstance(collectionId: Long, videoId: Long? = null, params: DeepLinkParameters? = null) =
            CollectionDetailsFragment().apply {
                // bundleOf stores a null params as null, so the cast in loadCollection yields
                // null.
                arguments = bundleOf(ARG_COLLECTION_ID to collectionId, ARG_PARAMS to params)
                videoId?.let { requireArguments().putLong(ARG_VIDEO_ID, it) }
            }
    }
}
