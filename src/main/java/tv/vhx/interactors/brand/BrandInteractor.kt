/*
 * Hands out one shared VimeoOTTApiClient over the site API services, created on first use.
 */
package tv.vhx.interactors.brand

import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient

object BrandInteractor {
    private val client by lazy { VimeoOTTApiClient(RestClient.siteApiServices) }

    fun getSiteApiClient(): VimeoOTTApiClient = client
}
