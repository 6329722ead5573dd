package tv.vhx.api.models

/** The item is locked behind [productIds], none of which the user has. */
class AccessDenied(val itemId: Long, val productIds: List<Long>)
