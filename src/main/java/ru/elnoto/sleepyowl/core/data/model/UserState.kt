/*
 * Playback state with a default for every field, so decoding accepts input that omits any of them.
 */
package ru.elnoto.sleepyowl.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserState(
    val played: Boolean = false,
    val favorite: Boolean = false,
    val progress: Float? = null,
    val positionMs: Long = 0L,
    val unplayedCount: Int? = null,
    val lastPlayedAt: Long? = null,
)
