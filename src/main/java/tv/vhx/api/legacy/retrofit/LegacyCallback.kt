package tv.vhx.api.legacy.retrofit

/** Callback style of the older API calls: exactly one of error and result is non-null. */
fun interface LegacyCallback<T> {
    fun onResult(error: Throwable?, result: T?)
}
