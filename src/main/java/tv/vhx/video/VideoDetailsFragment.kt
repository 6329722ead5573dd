/*
 * Shows a video's or live event's title, parent title and description, loaded through the site API
 * client, and lets the user start a video. details() picks the live-event or video request by
 * which argument key is present, and keeps the fetched video for play(). play() can be reached
 * from three places: the Play button, the activity's try-again listener (held only between
 * onResume and onPause) and the media session handler. A successful play hands the cast playlist
 * and the session handler to HomeActivity. Failures lead to a gate, a toast or a
 * concurrent-viewing fragment result.
 */
package tv.vhx.video

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.google.gson.JsonParser
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.getStackTag
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.CallToActionRouter
import tv.vhx.ui.DetailsScreen
import tv.vhx.video.playback.PlayerMediaSessionHandler
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters

/**
 * Details of a video or a live event (its latest video's description); subtitle = the parent's title.
 * Play asks the API for a stream here (no picture: the player SDK is not part of this app).
 */
class VideoDetailsFragment : DetailsScreen() {

    /** Told when the user asks to try playing again (after the concurrent-viewing dialog). */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    /**
     * Handed to HomeActivity in onResume and taken back in onPause, so only the resumed details
     * screen answers a try-again.
     */
    private val tryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() = play()
    }

    /** Headset and Bluetooth play buttons while a stream runs. */
    private val mediaSessionHandler = object : PlayerMediaSessionHandler() {
        override fun onPlay() = play()
    }

    /**
     * Only the video branch of details() sets this. It stays null for live events, so play() does
     * nothing for them.
     */
    private var video: OttVideo? = null
    /**
     * The pending play request. It is disposed before a new one starts and when the view is
     * destroyed, so a late answer never reaches a dead view.
     */
    private var playing: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.details_play).apply {
            // Play is shown only for video arguments; a live-event bundle hides it.
            isVisible = requireArguments().containsKey(VIDEO_ID)
            setOnClickListener { play() }
        }
    }

    override fun onDestroyView() {
        playing?.dispose()
        (activity as? HomeActivity)?.unregisterBluetoothMediaSessionHandler(mediaSessionHandler)
        super.onDestroyView()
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
        // The new arguments must be in place before load(), because details() reads its ids from
        // them.
        arguments = bundle
        load()
    }

    override fun details(): Single<List<String?>> {
        val args = requireArguments()
        val client = BrandInteractor.getSiteApiClient()
        val parent = (args.getSerializable(PARENT) as? ContextParent)?.title
        // A bundle that holds LIVE_EVENT_ID takes the live-event path even if VIDEO_ID is also
        // present.
        return if (args.containsKey(LIVE_EVENT_ID)) {
            // The list order is title, parent title, description. A live event's description comes
            // from its latest video and is null when there is none.
            client.liveEvent(args.getLong(LIVE_EVENT_ID)).get().map { listOf(it.title, parent, it.latestVideo?.description) }
        } else {
            client.video(args.getLong(VIDEO_ID)).get().doOnSuccess { video = it }.map { listOf(it.title, parent, it.description) }
        }
    }

    /**
     * No customer (401) leads to the sign-in gate, no access (403) to the subscription gate; too many devices
     * playing on the account is answered with the "concurrent_view" result, handled by HomeActivity.
     */
    private fun play() {
        // Nothing happens until details() has fetched a video.
        val video = video ?: return
        val home = activity as? HomeActivity ?: return
        // Only one request is live at a time: a second press drops the answer to the first.
        playing?.dispose()
        playing = BrandInteractor.getSiteApiClient().play(video.id).observeOn(AndroidSchedulers.mainThread()).subscribe({
            home.setCastPlaylist(listOf(video))
            home.registerBluetoothMediaSessionHandler(mediaSessionHandler)
            showMessage(R.string.video_playing)
        }, { error ->
            val router = CallToActionRouter(Screen.COLLECTION_DETAIL)
            val http = error as? HttpException
            // 401 opens the Authenticate target; the return ends the error handler there.
            if (http?.code() == 401) return@subscribe home.navigateTo(router.getTargetFor(CallToAction.Authenticate))
            // Only a 403 with a JSON body goes further. Any other error, including a non-HTTP one
            // or another status code, ends in the connection-error message.
            val body = http?.takeIf { it.code() == 403 }?.response()?.errorBody()?.string()
                ?.let { JsonParser.parseString(it).asJsonObject }
                ?: return@subscribe showMessage(R.string.general_errors_generic_check_connection_error)
            // A 403 whose "error" is anything other than "concurrent_view" opens the Subscribe
            // target.
            if (body["error"]?.asString != "concurrent_view") return@subscribe home.navigateTo(router.getTargetFor(CallToAction.Subscribe))
            // Posted on the activity's fragment manager under "concurrent_view". device_count
            // falls back to -1 when the body lacks it.
            home.supportFragmentManager.setFragmentResult("concurrent_view", bundleOf(
                "concurrent_action_key" to "device_count", "video_id" to video.id, "is_trailer" to video.isTrailer,
                "source_tag" to getStackTag(), "device_count" to (body["device_count"]?.asInt ?: -1)
            ))
        })
    }

    companion object {
        private const val VIDEO_ID = "videoId"
        private const val LIVE_EVENT_ID = "liveEventId"
        private const val PARENT = "contextParent"

        fun newInstance(videoId: Long, contextParent: ContextParent?, deepLinkParams: DeepLinkParameters?) =
            VideoDetailsFragment().apply {
                // The deep link's context parent is used only when no contextParent is passed.
                arguments = bundleOf(VIDEO_ID to videoId, PARENT to (contextParent ?: deepLinkParams?.contextParent))
            }

        fun newInstanceForLiveEvent(liveEventId: Long, contextParent: ContextParent?) =
            VideoDetailsFragment().apply { arguments = bundleOf(LIVE_EVENT_ID to liveEventId, PARENT to contextParent) }
    }
}
