package tv.vhx.api.models

/** Why an item cannot be opened: it is locked behind productIds, none of which the user has. */
class AccessDenied(val itemId: Long, val productIds: List<Long>)
