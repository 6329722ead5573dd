/*
 * Runs once at most per legacy file: the first call copies the old session into Preferences and
 * then empties the legacy file, so later calls see no entries and finish at once.
 */
package tv.vhx.api.client.local.legacy

import android.content.Context
import androidx.core.content.edit
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

/** Moves the signed-in user from the preferences file of older app versions into [tv.vhx.Preferences], once. */
object LegacyDatabaseMigration {

    fun migrate(onDone: () -> Unit) {
        val legacy = VHXApplication.context.getSharedPreferences("vhx_legacy_preferences", Context.MODE_PRIVATE)
        // No legacy entries means nothing to copy; onDone is still called.
        if (legacy.all.isEmpty()) return onDone()
        val preferences = VHXApplication.preferences
        val accessToken = legacy.getString("access_token", null)
        // A session already present in Preferences wins over the legacy one; the legacy refresh
        // token may be missing.
        if (accessToken != null && !preferences.isLoggedIn) {
            preferences.privateOAuthToken = OAuthToken(accessToken, legacy.getString("refresh_token", null))
            preferences.userEmail = legacy.getString("user_email", null)
            preferences.userName = legacy.getString("user_name", null)
            preferences.userId = legacy.getString("user_id", null)
        }
        // Cleared even when nothing was copied, so migration never repeats; onDone runs on the
        // calling thread.
        legacy.edit { clear() }
        onDone()
    }
}
