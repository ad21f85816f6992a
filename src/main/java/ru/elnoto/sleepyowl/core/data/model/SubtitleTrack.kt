/*
 * Describes one subtitle track, with a required index and title, and optional name, language and
 * codec.
 */
package ru.elnoto.sleepyowl.core.data.model

data class SubtitleTrack(
    val index: Int,
    val title: String,
    val name: String?,
    val language: String?,
    val codec: String?,
    val external: Boolean,
    val forced: Boolean,
    val isDefault: Boolean,
)
