/*
 * Creates one ExoPlayer DownloadManager lazily, with its own database and a cache under
 * files/downloads. Commands go through OfflineVideoDownloadService, and queries read the download
 * index. Each download is keyed by the video id as a string, with the title stored as UTF-8
 * request data, and completedVideos and hasCompleted read both back. Toasts for finished and
 * failed downloads appear only while toastAllowed is set.
 */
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

/** Offline videos: ExoPlayer downloads run by [OfflineVideoDownloadService]; id = video id, data = title (UTF-8). */
object DLManager {

    private var toastAllowed = false

    /**
     * Built on first use; NoOpCacheEvictor never evicts, so downloaded data stays until it is
     * removed.
     */
    val downloadManager: DownloadManager by lazy {
        val context = VHXApplication.context
        val database = StandaloneDatabaseProvider(context)
        val cache = SimpleCache(File(context.filesDir, "downloads"), NoOpCacheEvictor(), database)
        DownloadManager(context, database, cache, DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2)).apply {
            addListener(object : DownloadManager.Listener {
                override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
                    // The listener stays registered; this flag only mutes the toasts, and states
                    // other than completed and failed produce no toast.
                    if (!toastAllowed) return
                    when (download.state) {
                        Download.STATE_COMPLETED -> VHXApplication.showToast(R.string.offline_download_completed_text)
                        Download.STATE_FAILED -> VHXApplication.showToast(R.string.offline_download_failed_text)
                    }
                }
            })
        }
    }

    /** Whether finished/failed downloads are toasted (while the home screen is resumed). */
    fun setToastAllowed(allowed: Boolean) {
        toastAllowed = allowed
    }

    /**
     * The final false is the foreground flag, so the service is not asked to start in the
     * foreground.
     */
    fun clearDownloads() =
        DownloadService.sendRemoveAllDownloads(VHXApplication.context, OfflineVideoDownloadService::class.java, false)

    fun resumeAllDownloads() =
        DownloadService.sendResumeDownloads(VHXApplication.context, OfflineVideoDownloadService::class.java, false)

    fun completedVideos(): Single<List<OttVideo>> = Single.fromCallable {
        val videos = mutableListOf<OttVideo>()
        downloadManager.downloadIndex.getDownloads(Download.STATE_COMPLETED).use {
            while (it.moveToNext()) videos += OttVideo().apply {
                // Expects each request id to be a numeric string; a non-numeric id makes toLong
                // throw, and the Single fails.
                id = it.download.request.id.toLong()
                title = String(it.download.request.data, Charsets.UTF_8)
            }
        }
        videos
    }

    fun hasCompleted(videoId: Long): Single<Boolean> = Single.fromCallable {
        // Gives false for a missing download and for any state other than completed.
        downloadManager.downloadIndex.getDownload(videoId.toString())?.state == Download.STATE_COMPLETED
    }
}

/**
 * Another name for DLManager.
 */
val offlineContentApi = DLManager
