package tv.vhx.api.analytics

import android.util.Log
import java.util.Collections
import tv.vhx.api.analytics.bigpicture.BigPictureEvent

/**
 * Records the app's analytics events and exceptions in memory (readable by tests) and writes them
 * to the log. Nothing is sent to an outside service.
 */
object AnalyticsClient {

    private const val TAG = "AnalyticsClient"

    /** A platform event with the screen it happened on, if any. */
    data class PlatformEvent(val type: PlatformEventType, val screen: Screen?)

    /** Set once the user created an account in this session. */
    var hasCreatedAccount: Boolean = false

    /**
     * Synchronized so events can be sent from any thread. Entries are never removed while the
     * process lives.
     */
    private val _events = Collections.synchronizedList(mutableListOf<BigPictureEvent>())
    private val _platformEvents = Collections.synchronizedList(mutableListOf<PlatformEvent>())
    private val _screens = Collections.synchronizedList(mutableListOf<Screen>())
    private val _exceptions = Collections.synchronizedList(mutableListOf<Throwable>())

    /**
     * Each read returns a snapshot, so callers can iterate it without holding the list's lock.
     */
    val events: List<BigPictureEvent> get() = _events.toList()
    val platformEvents: List<PlatformEvent> get() = _platformEvents.toList()
    val screens: List<Screen> get() = _screens.toList()
    val exceptions: List<Throwable> get() = _exceptions.toList()

    fun sendEvent(event: BigPictureEvent) {
        _events += event
        Log.i(TAG, "event: $event")
    }

    fun sendEvent(type: PlatformEventType, screen: Screen? = null) {
        _platformEvents += PlatformEvent(type, screen)
        Log.i(TAG, "platform event: $type screen: $screen")
    }

    fun sendScreenEvent(screen: Screen) {
        _screens += screen
        Log.i(TAG, "screen: $screen")
    }

    fun logException(throwable: Throwable) {
        _exceptions += throwable
        Log.e(TAG, "exception", throwable)
    }
}
