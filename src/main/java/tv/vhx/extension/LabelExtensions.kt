/*
 * Picks button label string resources from a Branded's isFree and freeTrial flags; isFree is
 * checked first, so it wins when both are true.
 */
package tv.vhx.extension

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.util.Branded

@get:StringRes
val Branded.signUpLabel: Int
    get() {
        return if (this.isFree) {
            R.string.settings_create_account_button_avod
        } else if (this.freeTrial) {
            R.string.subscription_create_account_button_free_trial
        } else {
            R.string.subscription_subscribe_button
        }
    }

@get:StringRes
val Branded.subscribeLabel: Int
    get() {
        return if (this.isFree) {
            // Free brands get 0 instead of a resource id, unlike signUpLabel, which has a label
            // for them.
            0
        } else if (this.freeTrial) {
            R.string.subscription_create_account_button_free_trial
        } else {
            R.string.subscription_subscribe_button
        }
    }
