/*
 * A bought product, Serializable like the product it wraps, so it fits in a Bundle.
 */
package tv.vhx.api.models.product.purchased

import tv.vhx.api.models.product.OTTProduct
import java.io.Serializable

class PurchasedProduct(val product: OTTProduct) : Serializable
