package tv.vhx.controllers

import android.content.Intent
import android.net.Uri
import io.reactivex.Single
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.AccessDenied
import tv.vhx.api.models.ExtraFile

/** Opens extra files (PDFs, images...) attached to items. */
object ExtraFileController {

    /**
     * Carries the denial so a gate can be chosen from its product ids.
     */
    class ExtraFileAccessDeniedException(val accessDenied: AccessDenied) : Exception("Extra file ${accessDenied.itemId} is locked")

    /** A viewing intent, or [ExtraFileAccessDeniedException] when none of the file's products (if any) is unlocked. */
    fun openIntent(extraFile: ExtraFile): Single<Intent> = Single.fromCallable {
        val productIds = extraFile.productIds.orEmpty()
        val unlocked = AccessApiClient.permissions?.unlockedProductIds.orEmpty()
        /**
         * Same rule as isLocked: no products means open, and null permissions unlock nothing.
         */
        if (productIds.isNotEmpty() && productIds.none { it in unlocked }) throw ExtraFileAccessDeniedException(AccessDenied(extraFile.id, productIds))
        /**
         * Both failures reach the subscriber as errors, only once the Single is subscribed.
         */
        Intent(Intent.ACTION_VIEW, Uri.parse(extraFile.url ?: throw IllegalStateException("Extra file ${extraFile.id} has no URL")))
    }
}
