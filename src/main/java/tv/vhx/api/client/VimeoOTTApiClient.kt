package tv.vhx.api.client

import android.util.LruCache
import com.vimeo.player.ott.models.Item
import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.CodeResponse
import tv.vhx.api.RestClient
import tv.vhx.api.SiteApiServices
import tv.vhx.api.models.*
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.util.Branded

/** The site's catalog API; single items are kept in a small in-memory cache that [FetchPriorityStrategy.LOCAL] reads first. */
class VimeoOTTApiClient internal constructor(private val service: SiteApiServices) {

    enum class FetchPriorityStrategy { LOCAL, REMOTE }

    /**
     * At most 100 entries, each counting as one. Keys carry a type prefix, so a video and a
     * collection with the same id don't collide.
     */
    private val cache = LruCache<String, Any>(100)

    inner class Request<T : Any>(private val key: String, private val fetch: () -> Single<T>) {
        // LOCAL answers from the cache without a call. REMOTE always fetches but still refreshes
        // the cache.
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.LOCAL): Single<T> {
            @Suppress("UNCHECKED_CAST")
            val cached = cache.get(key) as T?
            if (strategy == FetchPriorityStrategy.LOCAL && cached != null) return Single.just(cached)
            // defer delays the call until subscription, and each subscription fetches again. Only
            // a success is cached, so an error leaves the older entry.
            return Single.defer(fetch).doOnSuccess { cache.put(key, it) }
        }
    }

    fun video(id: Long): Request<OttVideo> = Request("video/$id") { service.video(id) }

    /** Starts a stream of the video on this device; HTTP 403 "concurrent_view" (with "device_count") when too many play. */
    fun play(videoId: Long): Completable = service.play(videoId)

    fun liveEvent(id: Long): Request<LiveEvent> = Request("live_event/$id") { service.liveEvent(id) }

    fun collection(id: Long): Request<Collection> = Request("collection/$id") { service.collection(id) }

    /** [page] starts at 1; [sort] is "alphabetical", "newest" or "oldest" (null = the site's order). */
    fun collectionItems(collectionId: Long, page: Int, perPage: Int, sort: String? = null): Single<ItemsPage> =
        service.collectionItems(collectionId, page, perPage, sort)

    fun getCollectionSections(collectionId: Long): Single<CollectionSections> = service.collectionSections(collectionId)

    fun getCollectionSection(collectionId: Long, sectionId: Long): Single<CollectionSection> =
        service.collectionSection(collectionId, sectionId)

    /** The home rows. */
    fun browse(): Single<List<Collection>> = service.browse()

    /**
     * Returns only the page's items.
     */
    fun search(query: String): Single<List<Item>> = service.search(query).map { it.items }

    fun products(): Single<List<OTTProduct>> = service.products()

    companion object {
        val publicApi = PublicApi
    }

    /** Device-code sign-in. */
    object PublicApi {
        /**
         * A getter, so each access builds a new Single and each subscription asks for a new code.
         */
        val authenticateByCode: Single<CodeResponse>
            get() = RestClient.publicApiServices.requestDeviceCode(Branded.oauthClientId)

        /** Fails with 400 "authorization_pending" until the code is activated. */
        fun fetchOAuthToken(deviceCode: String): Single<OAuthToken> =
            RestClient.publicApiServices.fetchDeviceToken(deviceCode, Branded.oauthClientId)
    }
}
