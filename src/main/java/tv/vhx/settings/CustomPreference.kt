package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import tv.vhx.R
import tv.vhx.databinding.SettingsPreferenceTitleBinding

/**
 * A settings row showing one title line (layout settings_preference_title). A placeholder title,
 * shown when the real value (e.g. the display name) is missing, is drawn dimmed.
 */
class CustomPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Preference(context, attrs)
{
    private var isPlaceholder = false

    init
    {
        layoutResource = R.layout.settings_preference_title
    }

    /** Sets the title; [isPlaceholder] marks it as standing in for a missing value. */
    fun setTitle(title: CharSequence, isPlaceholder: Boolean)
    {
        this.isPlaceholder = isPlaceholder
        this.title = title
        // Title changes notify by themselves; a placeholder change with the same text must too.
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)

        SettingsPreferenceTitleBinding.bind(holder.itemView).title.let {
            it.text = title
            it.alpha = if (isPlaceholder) PLACEHOLDER_ALPHA else 1f
        }
    }

    private companion object
    {
        const val PLACEHOLDER_ALPHA = 0.5f
    }
}
