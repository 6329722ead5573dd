package tv.vhx.api.models

import com.vimeo.player.ott.models.Item

/** A downloadable file attached to an item, such as a PDF; format is its extension, e.g. "pdf". */
class ExtraFile : Item() {
    var format: String? = null
    /**
     * Opened by ExtraFileController, where a null URL fails with IllegalStateException.
     */
    var url: String? = null
}
