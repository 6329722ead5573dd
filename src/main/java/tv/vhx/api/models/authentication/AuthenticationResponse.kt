package tv.vhx.api.models.authentication

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/** Answer of a sign-in request: either a token right away or a magic link to wait on. */
class AuthenticationResponse(val result: Result?) {

    @JsonAdapter(ResultDeserializer::class)
    sealed class Result {
        class Authenticated(val oauthToken: OAuthToken) : Result()

        /** The link was e-mailed; statusUrl answers 202 until the user opens it. */
        class MagicLink(val statusUrl: String?) : Result()

        fun extractOAuthToken(): OAuthToken = when (this) {
            is Authenticated -> oauthToken
            is MagicLink -> throw IllegalStateException("A magic link carries no token until it is activated")
        }
    }

    /** Picks the Result subtype from the "type" field ("authenticated" or "magic_link"). */
    class ResultDeserializer : JsonDeserializer<Result> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Result {
            val obj = json.asJsonObject
            return when (val type = obj.get("type")?.asString) {
                "magic_link" -> Result.MagicLink(obj.get("status_url")?.asString)
                "authenticated" -> Result.Authenticated(context.deserialize(obj.get("token"), OAuthToken::class.java))
                else -> throw IllegalArgumentException("Unknown authentication result type: $type")
            }
        }
    }
}
