package tv.vhx.api.analytics

/** App-level events reported with [AnalyticsClient.sendEvent]. */
enum class PlatformEventType {
    /**
     * Logged by name, so renaming a value changes the log lines.
     */
    INSTALL,
    NOTIFICATION_PROMPT_ACCEPTED,
    NOTIFICATION_PROMPT_CLOSED,
    NOTIFICATION_PROMPT_TRIGGERED
}
