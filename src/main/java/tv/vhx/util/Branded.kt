package tv.vhx.util

import tv.vhx.R
import tv.vhx.VHXApplication

/** The brand's settings, read from res/values/brand.xml. */
object Branded {

    /** When the welcome gate is shown to a signed-out user. */
    @Suppress("EnumEntryName")
    enum class WelcomeGatePolicy { never, always, first_launch }

    /**
     * Every getter reads the resources again, so nothing here is cached.
     */
    private val res get() = VHXApplication.res

    val appName: String get() = res.getString(R.string.brand_app_name)
    /**
     * toLong throws NumberFormatException when the setting is not a number.
     */
    val productId: Long get() = res.getString(R.string.brand_product_id).toLong()
    val oauthClientId: String get() = res.getString(R.string.brand_oauth_client_id)
    val siteDomain: String get() = res.getString(R.string.brand_site_domain)
    val termsOfServiceUrl: String get() = res.getString(R.string.brand_terms_of_service_url)
    val privacyPolicyUrl: String get() = res.getString(R.string.brand_privacy_policy_url)
    val helpCenterUrl: String get() = res.getString(R.string.brand_help_center_url)
    val storePackageName: String get() = res.getString(R.string.brand_store_package_name)

    /**
     * valueOf throws IllegalArgumentException unless the string exactly matches never, always or
     * first_launch. That is why the entry names are lower case.
     */
    val welcomeGatePolicy: WelcomeGatePolicy
        get() = WelcomeGatePolicy.valueOf(res.getString(R.string.brand_welcome_gate_policy))

    /** Free brands need an account but no subscription. */
    val isFree: Boolean get() = res.getBoolean(R.bool.brand_free)
    val freeTrial: Boolean get() = res.getBoolean(R.bool.brand_free_trial)
    val disableSignUp: Boolean get() = res.getBoolean(R.bool.brand_disable_sign_up)
    val disablePassword: Boolean get() = res.getBoolean(R.bool.brand_disable_password)
    val hasRestoreButton: Boolean get() = res.getBoolean(R.bool.brand_has_restore_button)
    val parentalGate: Boolean get() = res.getBoolean(R.bool.brand_parental_gate)

    /** Null when the brand has no deep-link key. */
    val branchKey: String? get() = res.getString(R.string.brand_branch_key).ifEmpty { null }

    /** System property `vhx.api.url` when set, else the brand setting. */
    val apiBaseUrl: String
        get() = System.getProperty("vhx.api.url") ?: res.getString(R.string.brand_api_base_url)

    /** System property `vhx.speedtest.url` when set, else the brand setting. */
    val speedTestUrl: String
        get() = System.getProperty("vhx.speedtest.url") ?: res.getString(R.string.brand_speed_test_url)

    /**
     * Always the opposite of isFree.
     */
    fun isPaid(): Boolean = !isFree
}
