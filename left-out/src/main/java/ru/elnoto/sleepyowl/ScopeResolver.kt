/*
 * Looks up one dependency from the activity's Koin scope, chosen by classId: 0 gives the
 * JellyfinSession, 1 gives the LibraryRepository, and any other value, such as 2 or -1, gives the
 * LibraryMemory.
 */
package ru.elnoto.sleepyowl

import org.koin.android.ext.android.getKoinScope

import ru.elnoto.sleepyowl.core.data.LibraryRepository
import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession
import ru.elnoto.sleepyowl.ui.library.LibraryMemory

internal class ScopeResolver(
    private val activity: MainActivity,
    private val classId: Byte,
) : (() -> Any?) {
    override fun invoke(): Any? =
        when (classId) {
            0.toByte() -> activity.getKoinScope().get<Any?>(JellyfinSession::class, null)
            1.toByte() -> activity.getKoinScope().get<Any?>(LibraryRepository::class, null)
            else -> activity.getKoinScope().get<Any?>(LibraryMemory::class, null)
        }
}
