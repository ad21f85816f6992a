/*
 * Holds one video stream's properties; every field except range may be null.
 */
package ru.elnoto.sleepyowl.core.data.model

data class VideoTrack(
    val codec: String?,
    val width: Int?,
    val height: Int?,
    val range: VideoRange,
    /** Dolby Vision profile number. */
    val dvProfile: Int?,
    val bitDepth: Int?,
    val frameRate: Float?,
)
