package tv.vhx.home

import android.content.Context
import com.vimeo.player.ott.models.Item
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem

/**
 * Tab badges. The LISTS badge is on while the user's list holds items the user has not seen on
 * the lists screen yet; the ids of seen items are kept in the app's preferences.
 */
object NotificationBadgeManager {

    private const val PREFERENCES = "notification_badges"
    private const val SEEN_LIST_ITEMS = "seen_list_items"

    private val listChanges = BehaviorSubject.createDefault(Unit)

    private val preferences
        get() = VHXApplication.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Emits whether [item] should show its badge, again after each [refresh]; null for tabs without a badge. */
    fun getBadgeObservable(item: HomeTabBarItem): Observable<Boolean>? =
        if (item != HomeTabBarItem.LISTS) null
        // A list that cannot be read shows no badge; the next refresh tries again.
        else listChanges.switchMapSingle { hasUnseenListItems().onErrorReturnItem(false) }

    /** Records [items] as seen and re-evaluates the badge. */
    fun markSeen(items: List<Item>) {
        val seen = seenIds() + items.map { it.id.toString() }
        preferences.edit().putStringSet(SEEN_LIST_ITEMS, seen).apply()
        refresh()
    }

    /** Re-reads the user's list and re-evaluates the badge. */
    fun refresh() = listChanges.onNext(Unit)

    private fun seenIds(): Set<String> = preferences.getStringSet(SEEN_LIST_ITEMS, null).orEmpty()

    private fun hasUnseenListItems(): Single<Boolean> = Single.create<Boolean> { emitter ->
        UserController.withMyListManager {
            refresh().subscribe(
                { emitter.onSuccess(items.any { it.id.toString() !in seenIds() }) },
                { emitter.tryOnError(it) }
            )
        }
    }.subscribeOn(Schedulers.io())
}
