package tv.vhx.util.download

import com.google.android.exoplayer2.offline.Download
import io.reactivex.Single

/** Questions about downloaded videos, answered from the download index. */
class OfflineContentApi {
    /** Whether the video with [videoId] is completely downloaded. */
    fun hasCompleted(videoId: Long): Single<Boolean> = Single.fromCallable {
        DLManager.downloadManager.downloadIndex.getDownload(videoId.toString())?.state == Download.STATE_COMPLETED
    }
}

val offlineContentApi = OfflineContentApi()
