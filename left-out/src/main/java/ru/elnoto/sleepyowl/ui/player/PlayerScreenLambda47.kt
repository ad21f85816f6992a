/*
 * Renders one row of subtitle-style chips and passes each pick to the view model through a
 * remembered PlayerScreenLambda0. All three kinds share one shape: a skip check on the changed
 * mask in arg3, a chip list from SubtitleChoices for the current style, a callback, and a
 * PanelChips call. When a kind is skipped, skipToGroupEnd keeps the previous output.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle

// Subtitle chip rows: kind 0 sizes, 1 colors, else backgrounds.
@Suppress("UNCHECKED_CAST")
class PlayerScreenLambda47(
    @JvmField val kind: Byte,
    @JvmField val style: SubtitleStyle,
    @JvmField val model: PlayerViewModel,
) : Function3<Any?, Any?, Any?, Any?> {

    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        val unit = Unit
        val empty = Composer.Empty
        val composer = arg2 as GapComposer
        val intValue = arg3 as Int
        when (kind.toInt()) {
            0 -> {
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val list = SubtitleChoices.sizes(style)
                    // The style instance is compared as well as the model, so a new style rebuilds
                    // the callback. Otherwise a pick would still apply to the style captured when
                    // the callback was first remembered.
                    val changed = composer.changedInstance(model) or composer.changedInstance(style)
                    var onPick = composer.rememberedValue()
                    if (changed || onPick === empty) {
                        // The PlayerScreenLambda0 kind does not match this class's kind: sizes
                        // pass 2, colors pass 1 and backgrounds pass 0. Changing one mapping means
                        // checking both sides.
                        onPick = PlayerScreenLambda0(2.toByte(), style, model)
                        composer.updateRememberedValue(onPick)
                    }
                    PanelChips(list, onPick as (Any?) -> Unit, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            1 -> {
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val list = SubtitleChoices.colors(style)
                    val changed = composer.changedInstance(model) or composer.changedInstance(style)
                    var onPick = composer.rememberedValue()
                    if (changed || onPick === empty) {
                        onPick = PlayerScreenLambda0(1.toByte(), style, model)
                        composer.updateRememberedValue(onPick)
                    }
                    PanelChips(list, onPick as (Any?) -> Unit, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            else -> {
                // Any kind other than 0 or 1 ends up here and shows the background chips.
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val list = SubtitleChoices.backgrounds(style)
                    val changed = composer.changedInstance(model) or composer.changedInstance(style)
                    var onPick = composer.rememberedValue()
                    if (changed || onPick === empty) {
                        onPick = PlayerScreenLambda0(0.toByte(), style, model)
                        composer.updateRememberedValue(onPick)
                    }
                    PanelChips(list, onPick as (Any?) -> Unit, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
