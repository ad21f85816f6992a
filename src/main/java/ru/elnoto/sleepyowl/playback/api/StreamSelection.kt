/*
 * Pairs the chosen audio and subtitle stream indices; either may be null.
 */
package ru.elnoto.sleepyowl.playback.api

data class StreamSelection(
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?,
)
