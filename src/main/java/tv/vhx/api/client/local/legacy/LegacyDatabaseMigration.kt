package tv.vhx.api.client.local.legacy

import android.content.Context
import androidx.core.content.edit
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

/**
 * Moves the signed-in user's data from the preferences file of older app versions into the current
 * [tv.vhx.Preferences], once: the legacy file is emptied afterwards.
 */
object LegacyDatabaseMigration {

    private const val LEGACY_FILE = "vhx_legacy_preferences"

    fun migrate(onDone: () -> Unit) {
        val legacy = VHXApplication.context.getSharedPreferences(LEGACY_FILE, Context.MODE_PRIVATE)
        if (legacy.all.isNotEmpty()) {
            val preferences = VHXApplication.preferences
            val accessToken = legacy.getString("access_token", null)
            if (accessToken != null && !preferences.isLoggedIn) {
                preferences.privateOAuthToken = OAuthToken(accessToken, legacy.getString("refresh_token", null))
                legacy.getString("user_email", null)?.let { preferences.userEmail = it }
                legacy.getString("user_name", null)?.let { preferences.userName = it }
                legacy.getString("user_id", null)?.let { preferences.userId = it }
            }
            legacy.edit { clear() }
        }
        onDone()
    }
}
