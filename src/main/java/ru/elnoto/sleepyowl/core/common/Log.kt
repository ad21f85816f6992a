/*
 * Routes every logging call through write, which returns at once when no Timber tree is planted,
 * so no stack walk happens then. Otherwise it tags the message with the simple name of the first
 * stack frame outside Log. The d, i, w and e pairs only fix the Android priority and pass the
 * throwable or null.
 */
package ru.elnoto.sleepyowl.core.common

import timber.log.Timber

/** Centralized logger on top of Timber, tagged with the calling class. */
object Log {
    fun write(priority: Int, throwable: Throwable?, message: String, vararg args: Any?) {
        if (Timber.treeCount == 0) return
        Timber.tag(tag()).log(priority, throwable, message, *args)
    }

    fun d(message: String, vararg args: Any?) = write(android.util.Log.DEBUG, null, message, *args)
    fun d(t: Throwable?, message: String, vararg args: Any?) = write(android.util.Log.DEBUG, t, message, *args)
    fun i(message: String, vararg args: Any?) = write(android.util.Log.INFO, null, message, *args)
    fun i(t: Throwable?, message: String, vararg args: Any?) = write(android.util.Log.INFO, t, message, *args)
    fun w(message: String, vararg args: Any?) = write(android.util.Log.WARN, null, message, *args)
    fun w(t: Throwable?, message: String, vararg args: Any?) = write(android.util.Log.WARN, t, message, *args)
    fun e(message: String, vararg args: Any?) = write(android.util.Log.ERROR, null, message, *args)
    fun e(t: Throwable?, message: String, vararg args: Any?) = write(android.util.Log.ERROR, t, message, *args)

    /**
     * The tag comes from a new Throwable's stack trace. For example, a.b.Foo$1$2 loses its package
     * to give Foo$1$2, and the regex then strips the trailing $1$2 to give Foo. When no frame is
     * found, the tag falls back to SleepyOwl.
     */
    private fun tag(): String =
        Throwable().stackTrace
            .firstOrNull { it.className != Log::class.java.name }
            ?.className
            ?.substringAfterLast('.')
            ?.replace(ANONYMOUS_CLASS, "")
            ?: "SleepyOwl"

    val ANONYMOUS_CLASS = Regex("(\\$\\d+)+$")
}
