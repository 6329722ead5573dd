package tv.vhx.ui.item.action

import androidx.annotation.StringRes
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ItemContext

/** A button of the details screen; [label] is its text. */
sealed class CallToAction(@StringRes val label: Int) {

    /** Signed out: sign in first. */
    object Authenticate : CallToAction(R.string.cta_authenticate)

    /** Locked behind the subscription the user does not have. */
    object Subscribe : CallToAction(R.string.cta_subscribe)

    /** Locked, and no product sold in the app unlocks it. */
    object HowToWatch : CallToAction(R.string.cta_how_to_watch)

    /** Locked behind [product], sold on its own. */
    class Purchase(val product: OTTProduct) : CallToAction(R.string.cta_purchase)

    /** A subscriber whose subscription does not include this item. */
    object HowToUpgrade : CallToAction(R.string.cta_how_to_upgrade)

    /** Bought, but not released yet. */
    object PreOrdered : CallToAction(R.string.cta_pre_ordered)

    class ResumeWatching(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_resume_watching)

    /** A live event that has not started. */
    class SetReminder(val itemContext: ItemContext<*>) : CallToAction(R.string.cta_set_reminder)

    class StartOver(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_start_over)

    class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_start_watching)

    /** A live event on air now. */
    class WatchLive(val itemContext: ItemContext<OttVideo>) : CallToAction(R.string.cta_watch_live)
}
