package tv.vhx.util

/** An exception carrying a numeric error code callers can match on. */
open class ExceptionWithCode(
    val code: Int,
    message: String,
    cause: Exception? = null
) : Exception(message, cause)
