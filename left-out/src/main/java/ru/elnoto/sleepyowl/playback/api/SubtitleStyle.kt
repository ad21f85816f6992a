package ru.elnoto.sleepyowl.playback.api

/**
 * Default color 0xFFFFFFFF is a Long literal; toInt() wraps it to -1.
 */
data class SubtitleStyle(
    val size: Size = Size.M,
    val color: Int = 0xFFFFFFFF.toInt(),
    val background: Background = Background.SHADOW,
) {
    enum class Size { S, M, L, XL }

    enum class Background { NONE, SHADOW, BOX }
}
