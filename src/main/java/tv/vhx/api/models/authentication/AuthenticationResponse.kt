package tv.vhx.api.models.authentication

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/** Answer of a sign-in request: a token right away or a magic link to wait on. */
class AuthenticationResponse(val result: Result?) {

    /**
     * Gson cannot pick a sealed subclass by itself, so this adapter reads "type".
     */
    @JsonAdapter(ResultDeserializer::class)
    sealed class Result {
        class Authenticated(val oauthToken: OAuthToken) : Result()

        /** The link was e-mailed; statusUrl answers 202 until the user opens it. */
        class MagicLink(val statusUrl: String?) : Result()

        /**
         * Throws for a MagicLink, so call it only once the result is Authenticated.
         */
        fun extractOAuthToken(): OAuthToken = (this as? Authenticated)?.oauthToken ?: throw IllegalStateException("No token yet")
    }

    /** By "type": "magic_link" {status_url}, else "authenticated" {token}. */
    class ResultDeserializer : JsonDeserializer<Result> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Result = json.asJsonObject.run {
            // Any type but "magic_link", a missing type included, is read as authenticated.
            if (get("type")?.asString == "magic_link") Result.MagicLink(get("status_url")?.asString)
            else Result.Authenticated(context.deserialize(get("token"), OAuthToken::class.java))
        }
    }
}
