package tv.vhx.util.imaging

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

private val httpClient by lazy { OkHttpClient() }
private val imageExecutor by lazy { Executors.newFixedThreadPool(3) }

/** Shows the image at [url] (none if blank); the tag keeps the URL asked for last, so a recycled view shows only that. */
fun ImageView.loadImage(url: String) {
    // Skips only when this URL already has a picture or is blank; a view still empty for the same
    // URL requests it again.
    if (tag == url && (drawable != null || url.isBlank())) return
    tag = url
    setImageDrawable(null)
    if (url.isBlank()) return
    imageExecutor.execute {
        // A network failure, a non-2xx answer or undecodable bytes all give null, and the view
        // stays empty.
        val bitmap = runCatching {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body?.takeIf { response.isSuccessful }?.byteStream()?.use(BitmapFactory::decodeStream)
            }
        }.getOrNull() ?: return@execute
        // The view may have been rebound while this ran, so a bitmap for an older URL is dropped.
        post { if (tag == url) setImageBitmap(bitmap) }
    }
}
