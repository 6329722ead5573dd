/*
 * The kinds of collection, matched by Gson to the lowercase type strings of the JSON.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

enum class CollectionType {
    @SerializedName("series") SERIES,
    @SerializedName("season") SEASON,
    @SerializedName("movie") MOVIE,
    @SerializedName("playlist") PLAYLIST,
    @SerializedName("category") CATEGORY
}
