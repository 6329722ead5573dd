package tv.vhx.api.legacy.retrofit

/** Exactly one of error and result is non-null. */
fun interface LegacyCallback<T> {
    /**
     * Check error first. result is meaningful only when error is null.
     */
    fun onResult(error: Throwable?, result: T?)
}
