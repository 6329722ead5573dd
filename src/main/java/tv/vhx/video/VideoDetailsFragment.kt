package tv.vhx.video

import android.os.Bundle
import androidx.core.os.bundleOf
import io.reactivex.Single
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.DetailsScreen
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters

/** Details of a video or a live event (its latest video's description); subtitle = the parent's title. */
class VideoDetailsFragment : DetailsScreen() {

    /** Told when the user asks to try playing again (after the concurrent-viewing dialog). */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    private val tryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() = load()
    }

    override fun onResume() {
        super.onResume()
        (activity as? HomeActivity)?.setOnTryAgainListener(tryAgainListener)
    }

    override fun onPause() {
        (activity as? HomeActivity)?.removeOnTryAgainListener()
        super.onPause()
    }

    /** Shows the video or live event named by [bundle] instead. */
    fun loadVideoFromBundle(bundle: Bundle) {
        arguments = bundle
        load()
    }

    override fun details(): Single<List<String?>> {
        val args = requireArguments()
        val client = BrandInteractor.getSiteApiClient()
        val parent = (args.getSerializable(PARENT) as? ContextParent)?.title
        return if (args.containsKey(LIVE_EVENT_ID)) {
            client.liveEvent(args.getLong(LIVE_EVENT_ID)).get().map { listOf(it.title, parent, it.latestVideo?.description) }
        } else {
            client.video(args.getLong(VIDEO_ID)).get().map { listOf(it.title, parent, it.description) }
        }
    }

    companion object {
        private const val VIDEO_ID = "videoId"
        private const val LIVE_EVENT_ID = "liveEventId"
        private const val PARENT = "contextParent"

        fun newInstance(videoId: Long, contextParent: ContextParent?, deepLinkParams: DeepLinkParameters?) =
            VideoDetailsFragment().apply {
                arguments = bundleOf(VIDEO_ID to videoId, PARENT to (contextParent ?: deepLinkParams?.contextParent))
            }

        fun newInstanceForLiveEvent(liveEventId: Long, contextParent: ContextParent?) =
            VideoDetailsFragment().apply { arguments = bundleOf(LIVE_EVENT_ID to liveEventId, PARENT to contextParent) }
    }
}
