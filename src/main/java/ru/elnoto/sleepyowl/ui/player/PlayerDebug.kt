package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable.Mode

/**
 * Engine set-ups the tour steps through with UP: an engine, its video path (null keeps the
 * engine's own) and whether the Dolby Vision decoder is used.
 */
enum class Variant(val number: Int, val engine: String, val path: Mode?, val dolbyVision: Boolean) {
    ExoVideoPlane(1, "exo", Mode.VIDEO_PLANE, false),
    ExoGpu(2, "exo", Mode.GPU, false),
    ExoDolbyVision(3, "exo", Mode.VIDEO_PLANE, true),
    Vlc(4, "vlc", null, false),
}

/** Debug variant numbers: 0, then every [Variant] number, then 9. */
val TOUR_VARIANTS: List<Int> = listOf(0) + Variant.entries.map { it.number } + 9
