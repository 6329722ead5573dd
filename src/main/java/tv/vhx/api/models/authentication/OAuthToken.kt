/*
 * The access and refresh tokens of a session, mapped from snake_case JSON.
 */
package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

data class OAuthToken(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
)
