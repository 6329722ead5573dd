package tv.vhx.video.playback

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.vimeo.player.ott.models.video.OttVideo

/** Bound service of the playing screens: the cast queue, and the media session for headset buttons. */
class VHXPlayerService : Service() {

    inner class LocalBinder : Binder() {
        /**
         * Callers in the same process get the service instance itself through the binder.
         */
        val service get() = this@VHXPlayerService
    }

    /**
     * Callers change the list in place; the list object is never replaced.
     */
    val castPlaylist = mutableListOf<OttVideo>()

    private var mediaSession: MediaSessionCompat? = null
    private var handler: PlayerMediaSessionHandler? = null

    override fun onBind(intent: Intent?) = LocalBinder()

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        // The last handler registered replaces any earlier one. The session is created once and
        // reused.
        this.handler = handler
        (mediaSession ?: MediaSessionCompat(this, "VHXPlayerService").also { mediaSession = it }).run {
            setCallback(handler)
            isActive = true
        }
    }

    /** Unregisters [handler] if it is the registered one. */
    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        // A screen that is leaving cannot unregister a newer screen's handler.
        if (this.handler != handler) return
        this.handler = null
        mediaSession?.run {
            setCallback(null)
            // An inactive session no longer receives media buttons.
            isActive = false
        }
    }

    override fun onDestroy() {
        // The session exists only if a handler was ever registered.
        mediaSession?.release()
        super.onDestroy()
    }
}

/** A player's answer to headset/Bluetooth media buttons, while registered on [VHXPlayerService]. */
abstract class PlayerMediaSessionHandler : MediaSessionCompat.Callback()

/** Cast configuration (named in the manifest): the default media receiver. */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID).build()

    /**
     * Null means there are no session providers beyond the default cast one.
     */
    override fun getAdditionalSessionProviders(context: Context) = null
}
