package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceDataStore
import androidx.preference.SwitchPreferenceCompat
import kotlin.reflect.KMutableProperty0
import tv.vhx.VHXApplication

/**
 * A settings switch whose value lives in the app's [tv.vhx.Preferences] (found by the switch's key)
 * rather than in the preference library's own file, so the rest of the app reads what it sets.
 */
class SettingsSwitchPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwitchPreferenceCompat(context, attrs)
{
    init
    {
        preferenceDataStore = Store
    }

    private object Store : PreferenceDataStore()
    {
        override fun getBoolean(key: String?, defValue: Boolean): Boolean = stored(key)?.get() ?: defValue

        override fun putBoolean(key: String?, value: Boolean)
        {
            stored(key)?.set(value)
        }

        private fun stored(key: String?): KMutableProperty0<Boolean>?
        {
            val preferences = VHXApplication.preferences
            return when (key)
            {
                KEY_PIP_MODE -> preferences::pipEnabled
                KEY_CONTINUOUS_PLAYBACK -> preferences::continuousPlayback
                KEY_LOOP_VIDEOS -> preferences::loopVideos
                KEY_FORCE_PARENTAL_GATE -> preferences::forceParentalGate
                KEY_QA_SERVER -> preferences::qaServerEnabled
                else -> null
            }
        }
    }

    companion object
    {
        const val KEY_PIP_MODE = "pip_mode"
        const val KEY_CONTINUOUS_PLAYBACK = "continuous_playback"
        const val KEY_LOOP_VIDEOS = "loop_videos"
        const val KEY_FORCE_PARENTAL_GATE = "force_parental_gate"
        const val KEY_QA_SERVER = "qa_server"
    }
}
