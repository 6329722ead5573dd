/*
 * Stand-in for the player SDK's video model, which no registry serves: only the members the app calls.
 */
package com.vimeo.player.ott.models.video

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.Item

class OttVideo : Item() {
    /** Duration in seconds. */
    var duration: Long = 0

    @SerializedName("is_trailer")
    var isTrailer: Boolean = false

    /** Seconds already watched; 0 when never started. */
    var progress: Long = 0

    @SerializedName("is_live")
    var isLive: Boolean = false

    /** Start of a live event in epoch milliseconds; 0 for on-demand videos. */
    @SerializedName("live_starts_at")
    var liveStartsAt: Long = 0
}
