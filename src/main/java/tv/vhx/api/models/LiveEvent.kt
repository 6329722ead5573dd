package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.vimeo.player.ott.models.video.OttVideo

/** latestVideo: the video streaming now or the last recording; null before the first. */
class LiveEvent(val id: Long, val title: String?, @SerializedName("latest_video") val latestVideo: OttVideo?)
