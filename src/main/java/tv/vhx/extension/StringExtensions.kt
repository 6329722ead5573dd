package tv.vhx.extension

import android.util.Patterns

/** True for a non-blank, well-formed email address. */
fun String?.isEmail(): Boolean = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** This URL without its leading "http://" or "https://". */
fun String.removeHttp(): String = replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")
