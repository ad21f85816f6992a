package ru.elnoto.sleepyowl.playback.core

import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable.Mode

/**
 * Default playback preferences: bitrate cap, video path, Dolby Vision and
 * skip-segment modes.
 *
 * `videoPath` is the backend-agnostic [Mode] from the playback API, so this
 * value never references a concrete backend type.
 */
data class PlaybackDefaults(
    val maxBitrate: Int? = null,
    val videoPath: Mode = Mode.AUTO,
    val dolbyVision: Boolean = false,
    /** How the intro segment is skipped. */
    val skipIntro: SkipMode = SkipMode.Button,
    /** How the credits segment is skipped. */
    val skipCredits: SkipMode = SkipMode.Button,
)
