package tv.vhx.tv.home.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.leanback.widget.Presenter
import tv.vhx.R

/** A settings entry: its title and, for an option, the current value. */
class TvSettingsCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_settings_card, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val settings = item as Settings
        val view = viewHolder.view
        view.findViewById<TextView>(R.id.settings_card_title).text = settings.title
        val value = when (val preference = (settings as? Settings.Option)?.preference) {
            is Preference.BooleanPreference ->
                view.context.getString(if (preference.value) R.string.tv_settings_on else R.string.tv_settings_off)
            is Preference.ListPreference -> preference.selected.name
            else -> null
        }
        view.findViewById<TextView>(R.id.settings_card_value).apply {
            text = value
            isVisible = value != null
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        viewHolder.view.findViewById<TextView>(R.id.settings_card_title).text = null
        viewHolder.view.findViewById<TextView>(R.id.settings_card_value).text = null
    }
}
