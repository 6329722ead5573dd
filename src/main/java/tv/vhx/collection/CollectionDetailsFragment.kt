package tv.vhx.collection

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import android.app.AlertDialog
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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.UserController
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

/**
 * A collection's details (header, call-to-actions, description, credits) above its paged item
 * list, driven by [ItemDetailsViewModel]. Opened with a video id, it opens that video once the
 * collection is loaded and shows only the list.
 */
class CollectionDetailsFragment : BaseFragment(), ItemDetailsViewModel.UiActions {

    /** True when the screen shows only the item list (it was opened together with a video). */
    val forceHideDetails: Boolean
        get() = arguments?.getBoolean(ARG_HIDE_DETAILS) ?: false

    private val viewModel: ItemDetailsViewModel by lazy {
        ViewModelProvider(this, ItemDetailsViewModel.Factory(forceHideDetails))[ItemDetailsViewModel::class.java]
    }
    private val navigation: NavigationController? get() = activity as? NavigationController
    private val disposables = CompositeDisposable()

    /** The video to open once the collection has loaded. */
    private var pendingVideoId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.uiActions = this
        lifecycleScope.launch {
            viewModel.itemContext.collect { itemContext ->
                val collection = itemContext?.item as? Collection ?: return@collect
                val videoId = pendingVideoId ?: return@collect
                pendingVideoId = null
                navigation?.navigateToFragment(
                    VideoDetailsFragment.newInstance(videoId, ContextParent(collection.id, collection.title), null),
                    videoId.toString()
                )
            }
        }
        viewModel.shouldOpenParentalGateLiveData.observe(this) { (shouldOpen, callToAction) ->
            if (!shouldOpen) return@observe
            // Marked as handled, so a new observer (after a rotation) does not open the gate again.
            viewModel.shouldOpenParentalGateLiveData.value = false to callToAction
            ParentalGateInteractor.createParentalGateOrDoAction(navigation, GATE_EVENT) {
                viewModel.navigateToTarget(callToAction)
            }
        }
        // The gate's correct answer for our event replays the pending call-to-action once the gate is gone.
        ParentalGateInteractor.answerResultLiveData.observe(this) { answer ->
            val callToAction = viewModel.shouldOpenParentalGateLiveData.value?.second
            if (answer?.isCorrect == true && answer.eventName == GATE_EVENT && callToAction != null) {
                ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                    viewModel.navigateToTarget(callToAction)
                }
            }
        }
        if (viewModel.itemContext.value == null) loadCollection(requireArguments())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_collection_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list: RecyclerView = view.findViewById(R.id.collection_details_list)
        val progress: View = view.findViewById(R.id.collection_details_progress)
        val itemsAdapter = ItemsPagingAdapter { onItemsListAction(it) }
        val detailsView = ItemDetailsView(requireContext()).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            onCallToActionPressed = { viewModel.onCallToActionButtonPressed(it) }
        }
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = if (viewModel.includeDetailsSection) ConcatAdapter(SingleViewAdapter(detailsView), itemsAdapter) else itemsAdapter

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.itemDetailsViewState.collect { state -> state?.let(detailsView::render) } }
                launch { viewModel.isLoadingContent.collect { progress.isVisible = it } }
                launch { viewModel.itemContentFlow.collectLatest(itemsAdapter::submitData) }
            }
        }
    }

    override fun onDestroy() {
        disposables.clear()
        if (viewModel.uiActions === this) viewModel.uiActions = null
        super.onDestroy()
    }

    /** Shows the collection (and deep-link season / video) described by [bundle], e.g. new arguments of a reused screen. */
    fun loadCollection(bundle: Bundle) {
        if (bundle !== arguments && !isStateSaved) arguments = bundle
        val collectionId = bundle.getLong(ARG_COLLECTION_ID)
        pendingVideoId = bundle.getLong(ARG_VIDEO_ID, NO_ID).takeIf { it != NO_ID }
        @Suppress("DEPRECATION")
        viewModel.deepLinkParameters = bundle.getSerializable(ARG_PARAMS) as? DeepLinkParameters
        val loading = viewModel.loadItem(VHXApplication.apiClient.collection(collectionId).get())
        // Once the item is in, the context handler adds the list header (with the sort button)
        // and applies a deep-link season.
        lifecycleScope.launch {
            loading.join()
            ItemDetailsContextHandler(viewModel, this).invoke(viewModel.itemContext.value)
        }
    }

    override fun showErrorMessage(error: Exception) = onMain {
        val message = error.message?.let { getString(R.string.item_details_error_with_reason, it) }
            ?: getString(R.string.item_details_error)
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    override fun showOptionsDialogForItem(itemContext: ItemContext<*>) = onMain {
        val item = itemContext.item
        UserController.withMyListManager {
            val inList = items.contains(item)
            val option = getString(if (inList) R.string.item_options_remove_from_list else R.string.item_options_add_to_list)
            AlertDialog.Builder(requireContext())
                .setTitle(item.title)
                .setItems(arrayOf(option)) { _, _ ->
                    disposables.add(
                        (if (inList) remove(item) else add(item))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ toast(R.string.item_options_list_updated) }, { toast(R.string.item_details_error) })
                    )
                }
                .show()
        }
    }

    override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) = onMain {
        val video = itemContext.item
        navigation?.navigateToFragment(VideoDetailsFragment.newInstance(video.id, itemContext.parent, null), video.id.toString())
    }

    override fun onItemsListAction(itemsListAction: ItemsListAction) = onMain {
        when (itemsListAction) {
            is ItemsListAction.SortSelected ->
                SortItemsDialogFactory.create(requireContext(), viewModel.currentOrdering) {
                    viewModel.currentOrdering = it
                }.show()
            is ItemsListAction.ItemSelected -> {
                val parent = (viewModel.itemContext.value?.item as? Collection)?.let { ContextParent(it.id, it.title) }
                when (val item = itemsListAction.itemContext.item) {
                    is OttVideo -> navigation?.navigateToFragment(
                        VideoDetailsFragment.newInstance(item.id, parent, null), item.id.toString()
                    )
                    is Collection -> navigation?.navigateToFragment(newInstance(item.id), item.id.toString())
                    is ExtraFile -> navigation?.navigateToAsyncIntent(ExtraFileController.openIntent(item))
                }
            }
        }
    }

    override fun showMetadataSearch(searchableMetadata: SearchableMetadata) = onMain {
        navigation?.navigateToFragment(
            MetadataSearchFragment.newInstance(searchableMetadata), MetadataSearchFragment::class.java.name
        )
    }

    /** Offers a calendar event at the live event's start. */
    override fun setReminder(itemContext: ItemContext<*>) = onMain {
        val item = itemContext.item
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, item.title)
        (item as? OttVideo)?.liveStartsAt?.takeIf { it > 0 }?.let {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it)
        }
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            toast(R.string.item_details_no_calendar)
        }
    }

    override fun navigateTo(navigationTarget: NavigationTarget) = onMain {
        navigation?.navigateTo(navigationTarget)
    }

    /** The view model calls back from worker threads; the UI is touched on the main thread, while attached. */
    private fun onMain(block: () -> Unit) {
        VHXApplication.uiHandler.post { if (isAdded) block() }
    }

    private fun toast(@StringRes message: Int) {
        if (isAdded) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /** One fixed row holding [view]. */
    private class SingleViewAdapter(private val view: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(view) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        override fun getItemCount() = 1
    }

    companion object {
        private const val ARG_COLLECTION_ID = "CollectionDetailsFragment.collectionId"
        private const val ARG_VIDEO_ID = "CollectionDetailsFragment.videoId"
        private const val ARG_PARAMS = "CollectionDetailsFragment.params"
        private const val ARG_HIDE_DETAILS = "CollectionDetailsFragment.hideDetails"
        private const val NO_ID = -1L
        private const val GATE_EVENT = "CollectionDetailsFragment.callToAction"

        fun newInstance(
            collectionId: Long,
            videoId: Long? = null,
            params: DeepLinkParameters? = null
        ): CollectionDetailsFragment = CollectionDetailsFragment().apply {
            arguments = bundleOf(
                ARG_COLLECTION_ID to collectionId,
                ARG_VIDEO_ID to (videoId ?: NO_ID),
                ARG_PARAMS to params,
                ARG_HIDE_DETAILS to (videoId != null)
            )
        }
    }
}
