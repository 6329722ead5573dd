/*
 * Draws each settings entry as a single TextView card with its title. Option entries also get
 * their preference's current value.
 */
package tv.vhx.tv.home.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import tv.vhx.R

class TvSettingsCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_settings_card, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Every item in this presenter's adapter is expected to be a Settings.
        val settings = item as Settings
        // Only Option entries carry a preference. Any other entry gets no value.
        val value = when (val preference = (settings as? Settings.Option)?.preference) {
            is Preference.BooleanPreference -> viewHolder.view.context.getString(if (preference.value) R.string.tv_settings_on else R.string.tv_settings_off)
            is Preference.ListPreference -> preference.selected().name
            else -> null
        }
        (viewHolder.view as TextView).text = if (value == null) settings.title else "${settings.title}: $value"
    }

    /**
     * Clears the text so a recycled card shows nothing stale.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as TextView).text = null
    }
}
