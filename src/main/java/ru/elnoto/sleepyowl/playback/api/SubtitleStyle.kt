package ru.elnoto.sleepyowl.playback.api

/**
 * Default color 0xFFFFFFFF is a Long literal; toInt() wraps it to -1.
 */
data class SubtitleStyle(
    val size: Size = Size.M,
    val color: Int = 0xFFFFFFFF.toInt(),
    val background: Background = Background.SHADOW,
) {
    /** [scale] multiplies the default text size; M keeps it. */
    enum class Size(val scale: Float) { S(0.8f), M(1f), L(1.25f), XL(1.6f) }

    enum class Background { NONE, SHADOW, BOX }
}
