/*
 * Turns the current subtitle style into panel choice lists for background, color and size. Each
 * choice is keyed as field/value and marked selected when it matches the style. A picked choice
 * goes back through apply, which parses the key and returns a copy of the style with that one
 * field changed.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.ui.graphics.Color
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle

/**
 * The subtitle-look option sets, and how a picked value ([PanelChoice.key] = "field/value") folds back
 * into a [SubtitleStyle].
 */
internal object SubtitleChoices {
    /**
     * Colors are ARGB ints whose decimal text goes into the key, so white gives color/-1, which
     * toInt in apply reads back.
     */
    val colors = listOf(
        0xFFFFFFFF.toInt() to "Белый",
        0xFFFFE066.toInt() to "Жёлтый",
        0xFF9FD3FF.toInt() to "Голубой",
    )
    val backgrounds = listOf(
        SubtitleStyle.Background.NONE to "Нет",
        SubtitleStyle.Background.SHADOW to "Тень",
        SubtitleStyle.Background.BOX to "Плашка",
    )

    /** Folds a chosen [choice.key] ("field/value") into [style]. */
    fun apply(style: SubtitleStyle, choice: PanelChoice): SubtitleStyle {
        val field = choice.key.substringBefore('/')
        val value = choice.key.substringAfter('/')
        // An unknown field prefix returns the style unchanged, while a value that is not parseable
        // makes valueOf or toInt throw.
        return when (field) {
            "bg" -> style.copy(background = SubtitleStyle.Background.valueOf(value))
            "color" -> style.copy(color = value.toInt())
            "size" -> style.copy(size = SubtitleStyle.Size.valueOf(value))
            else -> style
        }
    }

    fun backgrounds(style: SubtitleStyle): List<PanelChoice> = backgrounds.map { (value, label) ->
        PanelChoice("bg/$value", label, selected = value == style.background)
    }

    fun colors(style: SubtitleStyle): List<PanelChoice> =
        colors.map { (value, label) -> PanelChoice("color/$value", label, selected = value == style.color, swatch = Color(value)) }

    fun sizes(style: SubtitleStyle): List<PanelChoice> =
        SubtitleStyle.Size.entries.map { size ->
            PanelChoice("size/$size", size.name, selected = size == style.size)
        }
}
