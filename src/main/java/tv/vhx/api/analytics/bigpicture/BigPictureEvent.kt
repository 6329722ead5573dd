package tv.vhx.api.analytics.bigpicture

/** App lifecycle events. */
sealed class BigPictureEvent {
    /** The app came to the foreground; [source] is what opened it (a deep link), null for a plain start. */
    data class AppOpened(val source: String?) : BigPictureEvent()

    /**
     * A data object, so the log line shows "AppClosed" and all references compare equal.
     */
    data object AppClosed : BigPictureEvent()

    /** A device was activated with a code; [durationMillis] from showing the code to getting the token. */
    data class AppActivated(val durationMillis: Long) : BigPictureEvent()
}
