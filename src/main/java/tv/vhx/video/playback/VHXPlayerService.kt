package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import com.vimeo.player.ott.models.video.OttVideo

/**
 * Bound service that outlives single screens while video plays: it holds the videos queued for
 * casting and the media session through which Bluetooth/headset media buttons reach the player.
 */
class VHXPlayerService : Service() {

    inner class LocalBinder : Binder() {
        val service: VHXPlayerService get() = this@VHXPlayerService
    }

    private val binder = LocalBinder()

    /** The videos to send to a cast device, in play order. */
    val castPlaylist: MutableList<OttVideo> = mutableListOf()

    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionHandler: PlayerMediaSessionHandler? = null

    override fun onBind(intent: Intent?): IBinder = binder

    /** Routes media button events to [handler] until it is unregistered. */
    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        val session = mediaSession ?: MediaSessionCompat(this, "VHXPlayerService").also { mediaSession = it }
        mediaSessionHandler = handler
        session.setCallback(handler)
        session.isActive = true
    }

    /** Stops routing media button events to [handler]; other handlers are left registered. */
    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        if (mediaSessionHandler != handler) return
        mediaSessionHandler = null
        mediaSession?.run {
            setCallback(null)
            isActive = false
        }
    }

    override fun onDestroy() {
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
