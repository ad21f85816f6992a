package ru.elnoto.sleepyowl.core.common

import timber.log.Timber

/** Centralized logger on top of Timber, tagged with the calling class. */
object Log {
    fun write(priority: Int, throwable: Throwable?, message: String, vararg args: Any?) {
        // Skips tag lookup and formatting when no tree is planted.
        if (Timber.treeCount == 0) return
        Timber.tag(tag()).log(priority, throwable, message, *args)
    }

    /**
     * Uses the first stack frame outside Log and drops trailing anonymous suffixes, so
     * "Player$1$2" becomes "Player".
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
