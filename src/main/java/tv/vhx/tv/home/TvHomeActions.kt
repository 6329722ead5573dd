package tv.vhx.tv.home

import com.vimeo.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.models.UserPermissions
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.PurchasesController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.DeepLinkHelper.DeepLinkParameters

// Steps of TvHomeActivity's deep links, sign-out and resume flows.

/** Opens the details of the deep-linked video. */
fun fetchAndOpenVideoAction(
    activity: TvHomeActivity,
    link: DeepLinkParameters,
    params: DeepLinkParameters?,
): () -> Unit = {
    val video = OttVideo().apply { id = link.videoId ?: 0 }
    activity.navigateToFragment(TvItemDetailsFragment.newInstance(video, params?.contextParent))
}

/** Plays the live event's latest video. */
fun fetchAndOpenLiveEventAction(activity: TvHomeActivity, latestVideo: OttVideo): () -> Unit = {
    activity.navigateToFragment(TvPlaybackFragment.newInstance(latestVideo.id))
}

fun fetchAndOpenCollectionAction(
    activity: TvHomeActivity,
    contextParent: ContextParent?,
    collectionId: Long,
): () -> Unit = {
    val params = DeepLinkParameters(collectionId = collectionId, contextParent = contextParent)
    activity.navigateToFragment(CollectionDetailsFragment.newInstance(collectionId, params = params))
}

/** Opens the collection with the video selected in it. */
fun fetchAndOpenCollectionAndVideoAction(
    activity: TvHomeActivity,
    collectionId: Long,
    videoId: Long,
    contextParent: ContextParent?,
): () -> Unit = {
    val params = DeepLinkParameters(videoId = videoId, collectionId = collectionId, contextParent = contextParent)
    activity.navigateToFragment(
        CollectionDetailsFragment.newInstance(collectionId = collectionId, videoId = videoId, params = params)
    )
}

/** Signs the user out and restarts the app from the activity. */
fun forcedSignOutAction(activity: TvHomeActivity): () -> Unit = {
    VHXApplication.signOut()
    VHXApplication.restart(activity)
}

fun gateTargetMapper(error: ExtraFileController.ExtraFileAccessDeniedException): (GateAction) -> NavigationTarget =
    { action -> action.toNavigationTarget(error) }

fun unitMapper(controller: NavigationController): (NavigationTarget) -> Unit =
    { target -> controller.navigateTo(target) }

/** Reloads the user's list: after a permissions change its items may have been unlocked. */
fun onResumeStep2(permissions: UserPermissions): Single<UserPermissions> {
    var listRefresh = Completable.complete()
    UserController.withMyListManager { listRefresh = refresh() }
    return listRefresh.toSingleDefault(permissions)
}

/** Reloads the user's purchased one-off products, which may have been bought elsewhere meanwhile. */
fun onResumeStep3(permissions: UserPermissions): Single<UserPermissions> =
    PurchasesController.tvodItems().map { permissions }
