/*
 * Top-level helpers for the TV home screen. Most of them build lambdas for TvHomeActivity that
 * navigate or sign out only when invoked. The others are mapping functions for navigation streams,
 * and refresh steps that pass a UserPermissions value on unchanged once a reload has finished.
 */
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

/**
 * Opens the details screen on an OttVideo whose only field set here is id, 0 when the link has no
 * videoId. The context parent comes from params, not from link.
 */
fun fetchAndOpenVideoAction(activity: TvHomeActivity, link: DeepLinkParameters, params: DeepLinkParameters?): () -> Unit = {
    activity.navigateToFragment(TvItemDetailsFragment.newInstance(OttVideo().apply { id = link.videoId ?: 0 }, params?.contextParent))
}

/**
 * Goes straight to playback of the given video's id, with no details screen in between.
 */
fun fetchAndOpenLiveEventAction(activity: TvHomeActivity, latestVideo: OttVideo): () -> Unit = {
    activity.navigateToFragment(TvPlaybackFragment.newInstance(latestVideo.id))
}

/**
 * The same as the collection-and-video action with no video id.
 */
fun fetchAndOpenCollectionAction(activity: TvHomeActivity, contextParent: ContextParent?, collectionId: Long): () -> Unit =
    fetchAndOpenCollectionAndVideoAction(activity, collectionId, null, contextParent)

/**
 * The collection and video ids go to the fragment both directly and inside params, so both stay in
 * step.
 */
fun fetchAndOpenCollectionAndVideoAction(activity: TvHomeActivity, collectionId: Long, videoId: Long?, contextParent: ContextParent?): () -> Unit = {
    val params = DeepLinkParameters(videoId = videoId, collectionId = collectionId, contextParent = contextParent)
    activity.navigateToFragment(CollectionDetailsFragment.newInstance(collectionId, videoId = videoId, params = params))
}

/**
 * The same sign-out-then-restart order that the delete-account dialog uses.
 */
fun forcedSignOutAction(activity: TvHomeActivity): () -> Unit = {
    VHXApplication.signOut()
    VHXApplication.restart(activity)
}

/**
 * Binds the access error so that each GateAction maps to a target built with it.
 */
fun gateTargetMapper(error: ExtraFileController.ExtraFileAccessDeniedException): (GateAction) -> NavigationTarget =
    { it.toNavigationTarget(error) }

/**
 * Turns each NavigationTarget into a navigation call on the given controller.
 */
fun unitMapper(controller: NavigationController): (NavigationTarget) -> Unit = { controller.navigateTo(it) }

/** A permissions change may have unlocked items of the user's list. */
fun refreshMyList(permissions: UserPermissions): Single<UserPermissions> {
    // Starts as an already completed Completable, so the permissions are emitted at once unless
    // the block below replaces it.
    var reload = Completable.complete()
    // Inside the block, refresh() is the manager's own reload, which becomes the step to wait for.
    UserController.withMyListManager { reload = refresh() }
    // Emits the same permissions object once the reload completes. A reload error propagates
    // instead.
    return reload.toSingleDefault(permissions)
}

/** One-off products may have been bought elsewhere meanwhile. */
fun refreshPurchases(permissions: UserPermissions): Single<UserPermissions> =
    PurchasesController.tvodItems().map { permissions }
