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

    private val prefs: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /** Kept forever: generated on first read. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { id -> prefs.edit { putString(KEY_DEVICE_ID, id) } }

    var privateOAuthToken: OAuthToken?
        get() = readJson(KEY_OAUTH_TOKEN, OAuthToken::class.java)
        set(value) = writeJson(KEY_OAUTH_TOKEN, value)

    /** Signed in = an OAuth token is stored. */
    val isLoggedIn: Boolean
        get() = prefs.contains(KEY_OAUTH_TOKEN)

    var userSubscriptionInfo: UserSubscriptionInfo?
        get() = readJson(KEY_SUBSCRIPTION_INFO, UserSubscriptionInfo::class.java)
        set(value) = writeJson(KEY_SUBSCRIPTION_INFO, value)

    /** A store purchase not yet sent to (or accepted by) the server. */
    var unsentReceiptData: ReceiptData?
        get() = readJson(KEY_RECEIPT, ReceiptData::class.java)
        set(value) = writeJson(KEY_RECEIPT, value)

    var userEmail: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)
        set(value) = prefs.edit { putString(KEY_USER_EMAIL, value) }

    var userName: String?
        get() = prefs.getString(KEY_USER_NAME, null)
        set(value) = prefs.edit { putString(KEY_USER_NAME, value) }

    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = prefs.edit { putString(KEY_USER_ID, value) }

    /** The email typed during sign-in / sign-up, before an account is confirmed. */
    var subscriptionEmail: String?
        get() = prefs.getString(KEY_SUBSCRIPTION_EMAIL, null)
        set(value) = prefs.edit { putString(KEY_SUBSCRIPTION_EMAIL, value) }

    /** The email of the last user who signed out (tells whether another user signs in). */
    var previousEmail: String?
        get() = prefs.getString(KEY_PREVIOUS_EMAIL, null)
        set(value) = prefs.edit { putString(KEY_PREVIOUS_EMAIL, value) }

    /** Magic-link status URL polled until the link is activated. */
    var statusUrl: String?
        get() = prefs.getString(KEY_STATUS_URL, null)
        set(value) = prefs.edit { putString(KEY_STATUS_URL, value) }

    var isBrowsingEnabled: Boolean by BooleanPref(KEY_BROWSING_ENABLED, false)
    var ssoEnabled: Boolean by BooleanPref(KEY_SSO_ENABLED, false)
    var detectedPipError: Boolean by BooleanPref(KEY_PIP_ERROR, false)
    var useLightTheme: Boolean by BooleanPref(KEY_LIGHT_THEME, false)
    var marketingOptInDefault: Boolean by BooleanPref(KEY_MARKETING_OPT_IN, false)
    var continuousPlayback: Boolean by BooleanPref(KEY_CONTINUOUS_PLAYBACK, true)
    var loopVideos: Boolean by BooleanPref(KEY_LOOP_VIDEOS, false)
    var forceParentalGate: Boolean by BooleanPref(KEY_FORCE_PARENTAL_GATE, false)
    var parentalGateEnabled: Boolean by BooleanPref(KEY_PARENTAL_GATE, false)
    var qaServerEnabled: Boolean by BooleanPref(KEY_QA_SERVER, false)
    /** The settings switch allowing picture-in-picture. */
    var pipEnabled: Boolean by BooleanPref(KEY_PIP_ENABLED, true)
    /** QA option: call-to-action buttons drawn on a white background. */
    var forceCTAsWhiteBackground: Boolean by BooleanPref(KEY_FORCE_CTAS_WHITE, false)

    /** The season last chosen for a series; 0 = none chosen. */
    fun getSelectedSeason(itemId: Long): Long = prefs.getLong(KEY_SEASON_PREFIX + itemId, 0L)

    fun setSelectedSeason(itemId: Long, seasonId: Long) {
        prefs.edit { putLong(KEY_SEASON_PREFIX + itemId, seasonId) }
    }

    /** True on the very first call ever, false afterwards. */
    fun firstTimeLaunchingApp(): Boolean {
        if (prefs.getBoolean(KEY_LAUNCHED_BEFORE, false)) return false
        prefs.edit { putBoolean(KEY_LAUNCHED_BEFORE, true) }
        return true
    }

    /** Removes the token and the user's data; remembers the email as [previousEmail]. */
    fun clearUserData() {
        val email = userEmail
        prefs.edit {
            USER_KEYS.forEach { remove(it) }
            if (email != null) putString(KEY_PREVIOUS_EMAIL, email)
        }
    }

    private fun <T> readJson(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun writeJson(key: String, value: Any?) = prefs.edit {
        if (value == null) remove(key) else putString(key, gson.toJson(value))
    }

    private inner class BooleanPref(private val key: String, private val default: Boolean) {
        operator fun getValue(thisRef: Any?, property: Any?): Boolean = prefs.getBoolean(key, default)
        operator fun setValue(thisRef: Any?, property: Any?, value: Boolean) =
            prefs.edit { putBoolean(key, value) }
    }

    private companion object {
        const val FILE_NAME = "vhx_preferences"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_OAUTH_TOKEN = "oauth_token"
        const val KEY_SUBSCRIPTION_INFO = "user_subscription_info"
        const val KEY_RECEIPT = "unsent_receipt_data"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_ID = "user_id"
        const val KEY_SUBSCRIPTION_EMAIL = "subscription_email"
        const val KEY_PREVIOUS_EMAIL = "previous_email"
        const val KEY_STATUS_URL = "status_url"
        const val KEY_BROWSING_ENABLED = "browsing_enabled"
        const val KEY_SSO_ENABLED = "sso_enabled"
        const val KEY_PIP_ERROR = "detected_pip_error"
        const val KEY_LIGHT_THEME = "use_light_theme"
        const val KEY_MARKETING_OPT_IN = "marketing_opt_in_default"
        const val KEY_CONTINUOUS_PLAYBACK = "continuous_playback"
        const val KEY_LOOP_VIDEOS = "loop_videos"
        const val KEY_FORCE_PARENTAL_GATE = "force_parental_gate"
        const val KEY_PARENTAL_GATE = "parental_gate_enabled"
        const val KEY_QA_SERVER = "qa_server_enabled"
        const val KEY_PIP_ENABLED = "pip_mode"
        const val KEY_FORCE_CTAS_WHITE = "force_ctas_white_background"
        const val KEY_LAUNCHED_BEFORE = "launched_before"
        const val KEY_SEASON_PREFIX = "selected_season_"

        val USER_KEYS = listOf(
            KEY_OAUTH_TOKEN, KEY_SUBSCRIPTION_INFO, KEY_USER_EMAIL, KEY_USER_NAME, KEY_USER_ID,
            KEY_SUBSCRIPTION_EMAIL, KEY_STATUS_URL, KEY_SSO_ENABLED
        )
    }
}
