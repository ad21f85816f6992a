/*
 * Turns a PanelChoice into a new subtitle style through SubtitleChoices.apply and assigns it to
 * the view model. The style is the one captured at construction, so each call starts from it
 * rather than from the last result.
 */
package ru.elnoto.sleepyowl.ui.player

import ru.elnoto.sleepyowl.playback.api.SubtitleStyle

class SubtitleStyleChoice(
    val classId: Byte,
    val s: SubtitleStyle,
    val model: PlayerViewModel,
) : (PanelChoice) -> Unit {
    override fun invoke(p1: PanelChoice) {
        // Every variant applies the picked option to the current subtitle style.
        when (classId.toInt()) {
            0 -> model.subtitleStyle = SubtitleChoices.apply(s, p1)
            1 -> model.subtitleStyle = SubtitleChoices.apply(s, p1)
            else -> model.subtitleStyle = SubtitleChoices.apply(s, p1)
        }
    }
}
