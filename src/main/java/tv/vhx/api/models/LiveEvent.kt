package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.video.OttVideo

class LiveEvent(
    val id: Long,
    val title: String?,
    /** The video currently streaming, or the recording of the last one; null before the first. */
    @SerializedName("latest_video") val latestVideo: OttVideo?,
)
