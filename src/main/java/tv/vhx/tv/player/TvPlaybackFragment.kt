/*
 * Playback screen for one video. It loads the video by id and shows its title, and shows the
 * watched and total time in the status view, which also serves as the controls. The controls start
 * hidden. showControls makes them visible and re-posts a single hide Runnable, so they disappear
 * three seconds after the last motion or accepted key press. The pending hide is removed when the
 * view is destroyed.
 */
package tv.vhx.tv.player

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.TvScreenFragment
import tv.vhx.tv.home.KeyEventDispatcher

/** Title, and controls (watched / total time) shown on motion or a key press for [CONTROLS_TIMEOUT]. */
class TvPlaybackFragment : TvScreenFragment(), KeyEventDispatcher {

    /**
     * Looked up on each access, so it is null once the view is gone.
     */
    private val controls get() = view?.findViewById<View>(R.id.screen_status)
    /**
     * One Runnable instance, so a later showControls can cancel the pending hide.
     */
    private val hideControls = Runnable { controls?.isVisible = false }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This screen has no button.
        text(R.id.screen_button).isVisible = false
        // The progress text is written here but stays hidden until the controls are shown.
        controls?.isVisible = false
        // The id comes from the arguments set by newInstance.
        BrandInteractor.getSiteApiClient().video(requireArguments().getLong("video_id")).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                text(R.id.screen_title).text = it.title
                // Example: a progress of 125 and a duration of 3725 read as 2:05 and 62:05.
                text(R.id.screen_status).text = getString(R.string.tv_playback_progress, formatTime(it.progress), formatTime(it.duration))
            }, { debugLog("Video not loaded", it) })
            .addTo(disposables)
    }

    /**
     * Any motion event shows the controls, and it counts as handled only when the view exists.
     */
    fun onGenericMotionEvent(event: MotionEvent?) = event != null && showControls()

    /** While the controls are hidden, a key press (other than back) only shows them. */
    override fun dispatch(event: KeyEvent?) =
        event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK && controls?.isVisible == false && showControls()

    /**
     * Returns false without a view. Otherwise it shows the controls and restarts the hide
     * countdown.
     */
    private fun showControls(): Boolean {
        val controls = controls ?: return false
        controls.isVisible = true
        // Removes the earlier hide, so each press extends the display instead of adding another
        // timer.
        controls.removeCallbacks(hideControls)
        controls.postDelayed(hideControls, CONTROLS_TIMEOUT)
        return true
    }

    /**
     * Minutes are not folded into hours, and seconds are padded to two digits.
     */
    private fun formatTime(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)

    /**
     * Stops a pending hide from running after the view is gone.
     */
    override fun onDestroyView() {
        controls?.removeCallbacks(hideControls)
        super.onDestroyView()
    }

    companion object {
        /**
         * In milliseconds.
         */
        const val CONTROLS_TIMEOUT = 3000L

        /**
         * Stores the video id for onViewCreated to load.
         */
        fun newInstance(videoId: Long) = TvPlaybackFragment().apply { arguments = bundleOf("video_id" to videoId) }
    }
}
