/*
 * One subtitle track loaded from a URL; its codec, language and title may be null.
 */
package ru.elnoto.sleepyowl.playback.api

data class ExternalSubtitle(
    val streamIndex: Int,
    val url: String,
    val codec: String?,
    val language: String?,
    val title: String?,
)
