/*
 * A switch whose reads and writes go through its own PreferenceDataStore into properties of
 * VHXApplication.preferences. The property is picked by the preference key. No leading icon space
 * is reserved.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceDataStore
import androidx.preference.SwitchPreferenceCompat
import kotlin.reflect.KMutableProperty0
import tv.vhx.VHXApplication

/** A switch whose value lives in [tv.vhx.Preferences] (chosen by key), where the rest of the app reads it. */
class SettingsSwitchPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchPreferenceCompat(context, attrs) {

    init {
        isIconSpaceReserved = false
        preferenceDataStore = object : PreferenceDataStore() {
            // A key with no mapped property reads as defValue, and writes to it are dropped.
            override fun getBoolean(key: String?, defValue: Boolean) = stored(key)?.get() ?: defValue

            override fun putBoolean(key: String?, value: Boolean) {
                stored(key)?.set(value)
            }
        }
    }

    /**
     * Maps five keys to bound property references. For example, "loop_videos" reads and writes
     * loopVideos, while any other key, or null, gives null.
     */
    private fun stored(key: String?): KMutableProperty0<Boolean>? = with(VHXApplication.preferences) {
        when (key) {
            "pip_mode" -> ::pipEnabled
            "continuous_playback" -> ::continuousPlayback
            "loop_videos" -> ::loopVideos
            "force_parental_gate" -> ::forceParentalGate
            "qa_server" -> ::qaServerEnabled
            else -> null
        }
    }
}
