/*
 * Maps platform identifier strings to enum entries, each with a display account name; several
 * entries share the same account name.
 */
package tv.vhx.api.models

enum class SubscriptionPlatform(val platform: String, val accountName: String) {
    WEB("web", "Web"),
    API("api", "Web"),
    ANDROID("android", "Google Play"),
    ANDROID_TV("android-tv", "Google Play"),
    IOS("ios", "Apple"),
    TVOS("tvos", "Apple"),
    FIRE_TV("fire-tv", "Amazon"),
    FIRE_TABLET("fire-tablet", "Amazon"),
    ROKU("roku", "Roku"),
    TIZEN_TV("tizen-tv", "Samsung"),
    UWP("uwp", "Microsoft");

    companion object {

        /**
         * Scans every entry for an exact, case-sensitive match, so "fire-tv" gives FIRE_TV, while
         * null or unknown strings give null.
         */
        fun fromPlatform(platform: String?): SubscriptionPlatform? {
            return values().firstOrNull { it.platform == platform }
        }
    }
}
