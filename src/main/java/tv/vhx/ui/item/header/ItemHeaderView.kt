package tv.vhx.ui.item.header

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.imaging.loadImage

/**
 * The top of a details screen: the item's picture, title, subtitle, the collection it was opened
 * from and its first credit (both clickable), and an options button.
 */
class ItemHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    data class State(
        val title: String,
        val subtitle: CharSequence?,
        val thumbnailUrl: String,
        val isLocked: Boolean,
        /** The collection the item was opened from, shown as a link. */
        val parent: ContextParent?,
        /** The first credit (e.g. the director), shown as a link to its search. */
        val highlight: SearchableMetadata?,
        val listener: (Action) -> Unit?
    ) {
        sealed class Action {
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            object OptionsSelected : Action()
            class ItemReferenceSelected(val reference: ContextParent) : Action()
        }
    }

    private val thumbnail = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundResource(R.drawable.item_thumbnail_placeholder)
    }
    private val lockLabel = smallText().apply { setText(R.string.item_header_locked) }
    private val title = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f) }
    private val options = TextView(context).apply {
        text = "\u22EE"
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        contentDescription = context.getString(R.string.item_header_options)
        setPadding(dp(12), 0, dp(12), 0)
    }
    private val subtitle = smallText()
    private val parentLink = smallText()
    private val highlightLink = smallText()

    init {
        orientation = VERTICAL
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.item_header_thumbnail_height)))
        val titleRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(options)
        }
        addView(titleRow)
        listOf(lockLabel, subtitle, parentLink, highlightLink).forEach(::addView)
        setPadding(0, 0, 0, dp(8))
    }

    fun render(state: State) {
        thumbnail.loadImage(state.thumbnailUrl)
        lockLabel.isVisible = state.isLocked
        title.text = state.title
        subtitle.text = state.subtitle
        subtitle.isVisible = !state.subtitle.isNullOrEmpty()
        options.setOnClickListener { state.listener(State.Action.OptionsSelected) }

        val parent = state.parent
        parentLink.isVisible = parent?.title != null
        parentLink.text = parent?.title?.let { context.getString(R.string.item_header_from, it) }
        parentLink.setOnClickListener { parent?.let { state.listener(State.Action.ItemReferenceSelected(it)) } }

        val highlight = state.highlight
        highlightLink.isVisible = highlight != null
        highlightLink.text = highlight?.let { context.getString(R.string.item_header_by, it.name) }
        highlightLink.setOnClickListener { highlight?.let { state.listener(State.Action.MetadataSelected(it)) } }
    }

    private fun smallText() = TextView(context).apply { setPadding(0, dp(2), 0, dp(2)) }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
