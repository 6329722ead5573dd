package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.DetailsScreen
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters

/**
 * Details of a video, or of a live event (its title and the description of its latest video),
 * fetched from the site API by the id in the arguments.
 */
class VideoDetailsFragment : BaseFragment() {

    /** Told when the user asks to try playing again (after the concurrent-viewing dialog). */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    private var screen: DetailsScreen? = null
    private var loading: Disposable? = null

    private val tryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() = load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        screen = DetailsScreen(view) { load() }
        load()
    }

    override fun onResume() {
        super.onResume()
        (activity as? HomeActivity)?.setOnTryAgainListener(tryAgainListener)
    }

    override fun onPause() {
        (activity as? HomeActivity)?.removeOnTryAgainListener()
        super.onPause()
    }

    override fun onDestroyView() {
        loading?.dispose()
        screen = null
        super.onDestroyView()
    }

    /** Shows the video or live event named by [bundle] in place of the current one. */
    fun loadVideoFromBundle(bundle: Bundle) {
        arguments = bundle
        load()
    }

    private fun load() {
        val screen = screen ?: return
        val arguments = arguments ?: return
        val client = BrandInteractor.getSiteApiClient()
        val details: Single<Pair<String?, String?>> = if (arguments.containsKey(LIVE_EVENT_ID)) {
            client.liveEvent(arguments.getLong(LIVE_EVENT_ID)).get()
                .map { event -> event.title to event.latestVideo?.description }
        } else {
            client.video(arguments.getLong(VIDEO_ID)).get().map { video -> video.title to video.description }
        }
        screen.showLoading()
        loading?.dispose()
        loading = details
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { screen.showError() },
                onSuccess = { (title, description) ->
                    val parent = arguments.getSerializable(CONTEXT_PARENT) as? ContextParent
                    screen.show(title, parent?.title, description)
                }
            )
    }

    companion object {
        private const val VIDEO_ID = "videoId"
        private const val LIVE_EVENT_ID = "liveEventId"
        private const val CONTEXT_PARENT = "contextParent"
        private const val DEEP_LINK_PARAMS = "deepLinkParams"

        /** Details of video [videoId], opened from [contextParent] (shown as a subtitle) or a deep link. */
        fun newInstance(videoId: Long, contextParent: ContextParent?, deepLinkParams: DeepLinkParameters?) =
            VideoDetailsFragment().apply {
                arguments = bundleOf(
                    VIDEO_ID to videoId,
                    CONTEXT_PARENT to contextParent,
                    DEEP_LINK_PARAMS to deepLinkParams
                )
            }

        /** Details of live event [liveEventId], opened from [contextParent] if any. */
        fun newInstanceForLiveEvent(liveEventId: Long, contextParent: ContextParent?) =
            VideoDetailsFragment().apply {
                arguments = bundleOf(LIVE_EVENT_ID to liveEventId, CONTEXT_PARENT to contextParent)
            }
    }
}
