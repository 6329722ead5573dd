package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/** An OAuth token pair as the token endpoint returns it; expiresIn is in seconds. */
data class OAuthToken(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("expires_in") val expiresIn: Long = 0,
)
