/*
 * Inputs for starting playback: the URL, the Jellyfin play method and media source, the start
 * position in milliseconds, nullable track indices and external subtitles.
 */
package ru.elnoto.sleepyowl.playback.api

import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.PlayMethod

data class LoadRequest(
    val url: String,
    val playMethod: PlayMethod,
    val mediaSource: MediaSourceInfo,
    val startPositionMs: Long,
    val audioStreamIndex: Int?,
    val subtitleStreamIndex: Int?,
    val externalSubtitles: ArrayList<ExternalSubtitle>,
)
