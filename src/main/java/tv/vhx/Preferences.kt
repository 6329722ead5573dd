package tv.vhx

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import java.util.UUID
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.billing.ReceiptData

/** The app's stored settings and signed-in user data, kept in SharedPreferences. */
class Preferences(context: Context) {

    /**
     * Private to this app. Every key read or written below lives in this one file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)
    private val gson = Gson()

    /** Kept forever: generated on first read. */
    val deviceId: String
        get() = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { id -> prefs.edit { putString("device_id", id) } }

    /**
     * Stored as JSON under "oauth_token". Setting null removes the key, which is what turns
     * isLoggedIn false.
     */
    var privateOAuthToken: OAuthToken? by JsonPref("oauth_token", OAuthToken::class.java)

    /** Signed in = an OAuth token is stored. */
    val isLoggedIn: Boolean
        get() = prefs.contains("oauth_token")

    var userSubscriptionInfo: UserSubscriptionInfo? by JsonPref("user_subscription_info", UserSubscriptionInfo::class.java)

    /** A store purchase not yet sent to (or accepted by) the server. */
    var unsentReceiptData: ReceiptData? by JsonPref("unsent_receipt_data", ReceiptData::class.java)

    var userEmail: String? by StringPref("user_email")
    var userName: String? by StringPref("user_name")
    var userId: String? by StringPref("user_id")

    /** The email typed during sign-in / sign-up, before an account is confirmed. */
    var subscriptionEmail: String? by StringPref("subscription_email")

    /** The email of the last user who signed out (tells whether another user signs in). */
    var previousEmail: String? by StringPref("previous_email")

    /** Magic-link status URL polled until the link is activated. */
    var statusUrl: String? by StringPref("status_url")

    var isBrowsingEnabled: Boolean by BooleanPref("browsing_enabled", false)
    var ssoEnabled: Boolean by BooleanPref("sso_enabled", false)
    var detectedPipError: Boolean by BooleanPref("detected_pip_error", false)
    var useLightTheme: Boolean by BooleanPref("use_light_theme", false)
    var marketingOptInDefault: Boolean by BooleanPref("marketing_opt_in_default", false)
    var continuousPlayback: Boolean by BooleanPref("continuous_playback", true)
    var loopVideos: Boolean by BooleanPref("loop_videos", false)
    var forceParentalGate: Boolean by BooleanPref("force_parental_gate", false)
    var parentalGateEnabled: Boolean by BooleanPref("parental_gate_enabled", false)
    var qaServerEnabled: Boolean by BooleanPref("qa_server_enabled", false)
    /** The settings switch allowing picture-in-picture. */
    var pipEnabled: Boolean by BooleanPref("pip_mode", true)
    /** QA option: call-to-action buttons drawn on a white background. */
    var forceCTAsWhiteBackground: Boolean by BooleanPref("force_ctas_white_background", false)

    /** The season last chosen for a series; 0 = none chosen. */
    fun getSelectedSeason(itemId: Long): Long = prefs.getLong("selected_season_$itemId", 0L)

    /**
     * One key per series. clearUserData leaves these keys, so a season choice survives sign-out.
     */
    fun setSelectedSeason(itemId: Long, seasonId: Long) {
        // The androidx edit helper applies asynchronously: the in-memory value changes at once and
        // the disk write follows.
        prefs.edit { putLong("selected_season_$itemId", seasonId) }
    }

    /** True on the very first call ever, false afterwards. */
    fun firstTimeLaunchingApp(): Boolean {
        // The flag is written before true is returned, so a second call in the same launch already
        // gets false. Read it once and keep the answer.
        if (prefs.getBoolean("launched_before", false)) return false
        prefs.edit { putBoolean("launched_before", true) }
        return true
    }

    /** Removes the token and the user's data; remembers the email as [previousEmail]. */
    fun clearUserData() {
        // Read before the edit below, because that edit removes user_email.
        val email = userEmail
        prefs.edit {
            // device_id, launched_before, the selected seasons, unsent_receipt_data and the
            // boolean settings other than sso_enabled are not in this list and stay.
            listOf(
                "oauth_token", "user_subscription_info", "user_email", "user_name", "user_id",
                "subscription_email", "status_url", "sso_enabled"
            ).forEach { remove(it) }
            // Written in the same edit as the removals, so both land together. With no email, the
            // older previous_email is kept.
            if (email != null) putString("previous_email", email)
        }
    }

    private inner class StringPref(private val key: String) {
        operator fun getValue(thisRef: Any?, property: Any?): String? = prefs.getString(key, null)
        /**
         * SharedPreferences treats putString with a null value as a removal of the key.
         */
        operator fun setValue(thisRef: Any?, property: Any?, value: String?) = prefs.edit { putString(key, value) }
    }

    private inner class BooleanPref(private val key: String, private val default: Boolean) {
        operator fun getValue(thisRef: Any?, property: Any?): Boolean = prefs.getBoolean(key, default)
        operator fun setValue(thisRef: Any?, property: Any?, value: Boolean) = prefs.edit { putBoolean(key, value) }
    }

    /**
     * A missing key reads as null. A stored value is parsed with Gson into [type].
     */
    private inner class JsonPref<T>(private val key: String, private val type: Class<T>) {
        operator fun getValue(thisRef: Any?, property: Any?): T? =
            prefs.getString(key, null)?.let { gson.fromJson(it, type) }

        operator fun setValue(thisRef: Any?, property: Any?, value: T?) = prefs.edit {
            // Removing, rather than storing "null", keeps prefs.contains() in step with the value.
            if (value == null) remove(key) else putString(key, gson.toJson(value))
        }
    }
}
