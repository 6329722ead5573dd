package tv.vhx.ui.item.action

import androidx.annotation.StringRes
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/** A button of the details screen; [label] is its text. */
sealed class CallToAction(@StringRes val label: Int) {
    object Authenticate : CallToAction(R.string.cta_authenticate)
    object Subscribe : CallToAction(R.string.cta_subscribe)
    object HowToWatch : CallToAction(R.string.cta_how_to_watch)
    class Purchase(val product: OTTProduct) : CallToAction(R.string.cta_purchase)
    object HowToUpgrade : CallToAction(R.string.cta_how_to_upgrade)
    object PreOrdered : CallToAction(R.string.cta_pre_ordered)
    class ResumeWatching(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_resume_watching)
    /** A live event that has not started. */
    class SetReminder(val itemContext: ItemContext<*>) : CallToAction(R.string.cta_set_reminder)
    class StartOver(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_start_over)
    class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_start_watching)
    class WatchLive(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_watch_live)
}
