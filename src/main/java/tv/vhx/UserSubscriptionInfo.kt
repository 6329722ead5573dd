package tv.vhx

/** What is known about the signed-in user's subscription; [subscriptionSource] is the platform it was bought on. */
data class UserSubscriptionInfo(val subscriptionSource: String?)
