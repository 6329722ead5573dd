package tv.vhx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import tv.vhx.video.playback.VHXPlayerService

/**
 * Base of the phone activities that play video: keeps the player service bound while started and
 * turns cast session changes into the [onSessionStarted], [onSessionEnding] and [onSessionEnded]
 * hooks. Cast is only listened to when Google Play services are present.
 */
open class VimeoOttPlayerActivity : AppCompatActivity() {

    private var playerService: VHXPlayerService? = null
    private var isServiceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            playerService = (binder as? VHXPlayerService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            playerService = null
        }
    }

    private val castSessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = onSessionStarted()
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = onSessionStarted()
        override fun onSessionEnding(session: CastSession) = onSessionEnding()
        override fun onSessionEnded(session: CastSession, error: Int) = onSessionEnded()
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    /** The shared cast context, or null when Play services (and so casting) is unavailable. */
    private val castContext: CastContext?
        get() = runCatching {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
                CastContext.getSharedInstance(this) else null
        }.getOrNull()

    override fun onStart() {
        super.onStart()
        isServiceBound = bindService(Intent(this, VHXPlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        castContext?.sessionManager?.addSessionManagerListener(castSessionListener, CastSession::class.java)
    }

    override fun onStop() {
        castContext?.sessionManager?.removeSessionManagerListener(castSessionListener, CastSession::class.java)
        if (isServiceBound) unbindService(serviceConnection)
        isServiceBound = false
        playerService = null
        super.onStop()
    }

    /** The bound player service, or null while it is not connected. */
    fun getPlayerService(): VHXPlayerService? = playerService

    /** A cast session started (or resumed): the cast mini controller is shown. */
    open fun onSessionStarted() {
        findViewById<View>(R.id.castMiniController)?.visibility = View.VISIBLE
    }

    /** The cast session is ending: what was queued for casting is dropped. */
    open fun onSessionEnding() {
        playerService?.castPlaylist?.clear()
    }

    /** The cast session ended: the cast mini controller is hidden. */
    open fun onSessionEnded() {
        findViewById<View>(R.id.castMiniController)?.visibility = View.GONE
    }
}
