package tv.vhx.ui

import android.os.Bundle
import com.google.gson.Gson
import kotlin.reflect.KClass

/**
 * Puts model objects into fragment arguments as JSON plus their class name, so any model class
 * (even one that is neither Parcelable nor Serializable) can travel in a Bundle.
 */
object FragmentBundleHelper {

    private val gson = Gson()

    private fun typeKey(key: String) = "$key.type"

    fun putItem(bundle: Bundle, key: String, item: Any) {
        bundle.putString(key, gson.toJson(item))
        bundle.putString(typeKey(key), item.javaClass.name)
    }

    /** The object stored under [key] by [putItem], or null when there is none. */
    fun getItem(bundle: Bundle, key: String): Any? {
        val json = bundle.getString(key) ?: return null
        val type = bundle.getString(typeKey(key)) ?: return null
        return gson.fromJson(json, Class.forName(type))
    }

    /** True when the object stored under [key] is exactly one of [types]. */
    fun isItemType(args: Bundle, key: String, vararg types: KClass<*>): Boolean {
        val type = args.getString(typeKey(key)) ?: return false
        return types.any { it.java.name == type }
    }
}
