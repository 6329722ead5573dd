/*
 * Stores a model object in a Bundle as Gson JSON under the key, with its class name under key +
 * ".type", and rebuilds it with that class.
 */
package tv.vhx.ui

import android.os.Bundle
import com.google.gson.Gson
import kotlin.reflect.KClass

/** Any model object in a Bundle, as JSON plus its class name. */
object FragmentBundleHelper {

    private val gson = Gson()

    fun putItem(bundle: Bundle, key: String, item: Any) {
        bundle.putString(key, gson.toJson(item))
        bundle.putString("$key.type", item.javaClass.name)
    }

    fun getItem(bundle: Bundle, key: String): Any? =
        bundle.getString("$key.type")?.let { gson.fromJson(bundle.getString(key), Class.forName(it)) }

    /**
     * Compares exact class names only, so a subclass of a listed type does not match.
     */
    fun isItemType(args: Bundle, key: String, vararg types: KClass<*>) = types.any { it.java.name == args.getString("$key.type") }
}
