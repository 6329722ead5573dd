/*
 * Gson model for a JSON response whose snake_case keys map to these fields; missing strings stay
 * null and missing Longs stay 0.
 */
package tv.vhx.api

import com.google.gson.annotations.SerializedName

class CodeResponse {
    @SerializedName("device_code")
    var deviceCode: String? = null

    @SerializedName("user_code")
    var userCode: String? = null

    @SerializedName("interval")
    var intervalInSecs: Long = 0

    @SerializedName("expires_in")
    var expiresInInSecs: Long = 0

    @SerializedName("verification_uri")
    var verificationUri: String? = null
}
