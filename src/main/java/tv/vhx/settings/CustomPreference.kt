package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import tv.vhx.R
import tv.vhx.databinding.SettingsPreferenceTitleBinding

/** A settings row showing only its title (layout settings_preference_title). */
class CustomPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    private var isPlaceholder = false

    init {
        // The layout must contain a view with id title, bound in onBindViewHolder.
        layoutResource = R.layout.settings_preference_title
    }

    /** [isPlaceholder]: the title stands in for a missing value (e.g. no display name) and is drawn dimmed. */
    fun setTitle(title: CharSequence, isPlaceholder: Boolean) {
        this.isPlaceholder = isPlaceholder
        this.title = title
        // Assigning an unchanged title triggers no rebind, so without this a change of
        // isPlaceholder alone would not redraw the row.
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        SettingsPreferenceTitleBinding.bind(holder.itemView).title.let {
            it.text = title
            // A placeholder is drawn at half opacity.
            it.alpha = if (isPlaceholder) 0.5f else 1f
        }
    }
}
