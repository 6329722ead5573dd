package tv.vhx.util.download

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Single
import java.io.File
import java.util.concurrent.Executors
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Offline videos. Downloads are ExoPlayer downloads run by [OfflineVideoDownloadService]; a
 * download's id is the video id and its request data the video title (UTF-8).
 */
object DLManager {

    private var toastAllowed = false

    /** The download manager, its index and cache in the app's files dir; built on first use. */
    val downloadManager: DownloadManager by lazy {
        val context = VHXApplication.context
        val databaseProvider = StandaloneDatabaseProvider(context)
        val cache = SimpleCache(File(context.filesDir, "downloads"), NoOpCacheEvictor(), databaseProvider)
        DownloadManager(context, databaseProvider, cache, DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2))
            .apply { addListener(toastListener) }
    }

    /** Tells the user when a download finishes or fails, while the app is in the foreground. */
    private val toastListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
            if (!toastAllowed) return
            when (download.state) {
                Download.STATE_COMPLETED -> VHXApplication.showToast(R.string.offline_download_completed_text)
                Download.STATE_FAILED -> VHXApplication.showToast(R.string.offline_download_failed_text)
            }
        }
    }

    /** Whether download completion/failure toasts may be shown (true while the home screen is resumed). */
    fun setToastAllowed(allowed: Boolean) {
        toastAllowed = allowed
    }

    /** Removes every download and its cached media. */
    fun clearDownloads() {
        DownloadService.sendRemoveAllDownloads(VHXApplication.context, OfflineVideoDownloadService::class.java, false)
    }

    /** Resumes paused downloads. */
    fun resumeAllDownloads() {
        DownloadService.sendResumeDownloads(VHXApplication.context, OfflineVideoDownloadService::class.java, false)
    }

    /** The completely downloaded videos, as videos with their id and title. */
    fun completedVideos(): Single<List<OttVideo>> = Single.fromCallable {
        val videos = mutableListOf<OttVideo>()
        downloadManager.downloadIndex.getDownloads(Download.STATE_COMPLETED).use { cursor ->
            while (cursor.moveToNext()) {
                val request = cursor.download.request
                videos += OttVideo().apply {
                    id = request.id.toLong()
                    title = String(request.data, Charsets.UTF_8)
                }
            }
        }
        videos
    }
}
