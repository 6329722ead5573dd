package tv.vhx.util.imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.R

private val httpClient by lazy { OkHttpClient() }
private val imageExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(3) }

/**
 * Downloads [url] off the main thread and shows the decoded bitmap; a blank [url] clears the image.
 * The URL is kept as the view's tag, so a recycled view only shows the image it asked for last.
 */
fun ImageView.loadImage(url: String) {
    // Already showing this URL: a re-render must not blank it.
    if (getTag(R.id.image_loading_url) == url && (drawable != null || url.isBlank())) return
    setTag(R.id.image_loading_url, url)
    setImageDrawable(null)
    if (url.isBlank()) return
    imageExecutor.execute {
        val bitmap: Bitmap? = try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body?.takeIf { response.isSuccessful }?.byteStream()?.use(BitmapFactory::decodeStream)
            }
        } catch (error: Exception) {
            null
        }
        if (bitmap != null) {
            post { if (getTag(R.id.image_loading_url) == url) setImageBitmap(bitmap) }
        }
    }
}
