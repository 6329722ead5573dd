package tv.vhx.ui.item.header

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.imaging.loadImage

/** The top of a details screen: picture, title with an options button, and subtitle. */
class ItemHeaderView(context: Context) : LinearLayout(context) {

    data class State(
        val title: String,
        val subtitle: CharSequence?,
        val thumbnailUrl: String,
        val listener: (Action) -> Unit?
    ) {
        sealed class Action {
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            object OptionsSelected : Action()
            class ItemReferenceSelected(val reference: ContextParent) : Action()
        }
    }

    private val thumbnail = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val title = TextView(context).apply { textSize = 22f }
    private val options = TextView(context).apply { text = " \u22EE "; textSize = 22f }
    private val subtitle = TextView(context)

    init {
        orientation = VERTICAL
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, resources.displayMetrics.widthPixels * 9 / 16))
        addView(LinearLayout(context).apply {
            addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(options)
        })
        addView(subtitle)
    }

    fun render(state: State) {
        thumbnail.loadImage(state.thumbnailUrl)
        title.text = state.title
        subtitle.text = state.subtitle
        options.setOnClickListener { state.listener(State.Action.OptionsSelected) }
    }
}
