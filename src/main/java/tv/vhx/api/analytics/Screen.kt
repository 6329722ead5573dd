/*
 * AnalyticsClient only keeps each value in memory and writes it to the log.
 */
package tv.vhx.api.analytics

/** Screens reported with [AnalyticsClient.sendScreenEvent]. */
enum class Screen {
    PARENTAL_GATE,
    COLLECTION_DETAIL,
    SETTINGS,
    SETTINGS_MANAGE_SUBSCRIPTION,
    ACTIVATION,
    LOGIN,
    ACCOUNT_CREATION
}
