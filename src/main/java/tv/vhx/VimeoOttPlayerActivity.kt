/*
 * Base activity that binds VHXPlayerService and listens for Cast sessions only between onStart and
 * onStop, so a stopped activity holds neither. onStart binds the service and registers the
 * listener; the service object arrives later through onServiceConnected, so getPlayerService
 * returns null until then and again after onStop. Cast session changes reach the overridable
 * onSessionStarted, onSessionEnding and onSessionEnded hooks, whose default versions show or hide
 * the mini controller and clear the service's cast playlist.
 */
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

/** Base of the playing activities: binds [VHXPlayerService] while started; cast sessions call the onSession* hooks. */
open class VimeoOttPlayerActivity : AppCompatActivity() {

    private var playerService: VHXPlayerService? = null
    /**
     * Records whether bindService succeeded, so onStop unbinds only a real binding; unbinding a
     * connection that was never bound throws IllegalArgumentException.
     */
    private var isServiceBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves playerService null instead of throwing.
            playerService = (binder as? VHXPlayerService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Called when the service's process goes away unexpectedly, not on a normal unbind.
            playerService = null
        }
    }

    private val castSessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = onSessionStarted()
        // A resumed session is treated like a new one, so reopening the activity during a cast
        // still shows the mini controller.
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = onSessionStarted()
        override fun onSessionEnding(session: CastSession) = onSessionEnding()
        override fun onSessionEnded(session: CastSession, error: Int) = onSessionEnded()
        // The remaining transitions are ignored; a failed start or resume leaves the controller as
        // it was.
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    /**
     * Computed on each access; null when Play services are unavailable or getSharedInstance
     * throws, so the ?. calls below just skip cast work.
     */
    private val castContext: CastContext?
        get() = runCatching {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
                CastContext.getSharedInstance(this) else null
        }.getOrNull()

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not running yet.
        isServiceBound = bindService(Intent(this, VHXPlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        castContext?.sessionManager?.addSessionManagerListener(castSessionListener, CastSession::class.java)
    }

    override fun onStop() {
        castContext?.sessionManager?.removeSessionManagerListener(castSessionListener, CastSession::class.java)
        if (isServiceBound) unbindService(serviceConnection)
        isServiceBound = false
        // Cleared here because onServiceDisconnected is not called on a normal unbind.
        playerService = null
        super.onStop()
    }

    fun getPlayerService(): VHXPlayerService? = playerService

    open fun onSessionStarted() {
        findViewById<View>(R.id.castMiniController)?.visibility = View.VISIBLE
    }

    open fun onSessionEnding() {
        // Runs while the session is still ending, before onSessionEnded hides the controller.
        playerService?.castPlaylist?.clear()
    }

    open fun onSessionEnded() {
        findViewById<View>(R.id.castMiniController)?.visibility = View.GONE
    }
}
