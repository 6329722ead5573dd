/*
 * Stand-in for the player SDK's codec helper (com.vimeo.player.core.CodecHelper), which is not
 * available to this build. It reads the device's real decoders from MediaCodecList and Build.
 */
package com.vimeo.player.core

import android.media.MediaCodecList
import android.os.Build

/** What the device can play: OS/model and the largest size and frame rate its video decoders take. */
data class DeliveryParams(
    val osVersion: String?,
    val model: String?,
    val maxHeight: Int,
    val maxWidth: Int?,
    /** Comma-separated MIME types of the video decoders, e.g. "video/avc,video/hevc". */
    val codecs: String,
    val maxFps: Int
)

object CodecHelper {

    fun inferDeliveryParams(): DeliveryParams {
        var maxHeight = 0
        var maxWidth: Int? = null
        var maxFps = 0
        val mimeTypes = linkedSetOf<String>()

        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder }
            .forEach { info ->
                info.supportedTypes.filter { it.startsWith("video/") }.forEach { type ->
                    mimeTypes += type
                    val video = info.getCapabilitiesForType(type).videoCapabilities ?: return@forEach
                    maxHeight = maxOf(maxHeight, video.supportedHeights.upper)
                    maxWidth = maxOf(maxWidth ?: 0, video.supportedWidths.upper)
                    maxFps = maxOf(maxFps, video.supportedFrameRates.upper)
                }
            }

        return DeliveryParams(
            osVersion = Build.VERSION.RELEASE,
            model = Build.MODEL,
            maxHeight = maxHeight,
            maxWidth = maxWidth,
            codecs = mimeTypes.joinToString(","),
            maxFps = maxFps
        )
    }
}
