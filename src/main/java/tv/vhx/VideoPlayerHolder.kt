package tv.vhx

import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.ExoPlayer

/**
 * Keeps the player that is currently playing (its view and ExoPlayer), so it can be torn down from
 * anywhere, e.g. when the user signs out.
 */
class VideoPlayerHolder {
    var playerView: View? = null
    var exoPlayer: ExoPlayer? = null

    /** Releases the player and detaches its view from the screen. */
    fun removeVideoPlayer() {
        // A released ExoPlayer can't be used again, so the reference is dropped right after.
        exoPlayer?.release()
        exoPlayer = null
        // A view without a ViewGroup parent is only dropped.
        playerView?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
        playerView = null
    }
}
