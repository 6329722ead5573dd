package tv.vhx.tv.player

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.KeyEventDispatcher

/**
 * The playback screen of a video: its title, and controls (watched / total time) that show on
 * pointer motion or the first key press and hide again after [CONTROLS_TIMEOUT].
 */
class TvPlaybackFragment : Fragment(), KeyEventDispatcher {

    private val disposables = CompositeDisposable()
    private val hideControls = Runnable { view?.findViewById<View>(R.id.playback_controls)?.isVisible = false }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_playback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        BrandInteractor.getSiteApiClient().video(requireArguments().getLong(KEY_VIDEO_ID)).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video ->
                view.findViewById<TextView>(R.id.playback_title).text = video.title
                view.findViewById<TextView>(R.id.playback_progress).text =
                    getString(R.string.tv_playback_progress, formatTime(video.progress), formatTime(video.duration))
            }, { error -> debugLog("Video not loaded", error) })
            .addTo(disposables)
    }

    /** Any pointer motion shows the controls. */
    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        showControls()
        return true
    }

    /** While the controls are hidden, a key press (other than back) only shows them. */
    override fun dispatch(event: KeyEvent?): Boolean {
        val controls = view?.findViewById<View>(R.id.playback_controls) ?: return false
        if (event?.action != KeyEvent.ACTION_DOWN || event.keyCode == KeyEvent.KEYCODE_BACK || controls.isVisible) {
            return false
        }
        showControls()
        return true
    }

    private fun showControls() {
        val controls = view?.findViewById<View>(R.id.playback_controls) ?: return
        controls.isVisible = true
        controls.removeCallbacks(hideControls)
        controls.postDelayed(hideControls, CONTROLS_TIMEOUT)
    }

    private fun formatTime(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)

    override fun onDestroyView() {
        view?.findViewById<View>(R.id.playback_controls)?.removeCallbacks(hideControls)
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val KEY_VIDEO_ID = "video_id"
        const val CONTROLS_TIMEOUT = 3000L

        fun newInstance(videoId: Long) = TvPlaybackFragment().apply {
            arguments = bundleOf(KEY_VIDEO_ID to videoId)
        }
    }
}
