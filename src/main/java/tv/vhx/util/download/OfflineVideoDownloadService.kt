package tv.vhx.util.download

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import tv.vhx.R

/** Runs the downloads of [DLManager] with a progress notification; no scheduler (they run while the app does). */
class OfflineVideoDownloadService :
    DownloadService(1001, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "offline_downloads", R.string.offline_download_channel_name, 0) {

    override fun getDownloadManager() = DLManager.downloadManager

    /**
     * With no scheduler, downloads held back by unmet requirements resume only while this service
     * or the app is running.
     */
    override fun getScheduler() = null

    /**
     * Rebuilt on every update interval; this channel id must match the "offline_downloads" channel
     * passed to the constructor.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int) =
        DownloadNotificationHelper(this, "offline_downloads")
            .buildProgressNotification(this, android.R.drawable.stat_sys_download, null, null, downloads, notMetRequirements)
}
