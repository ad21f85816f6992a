/*
 * Builds three unrelated pieces of player UI behind one three-argument function, chosen by kind: a
 * panel listing the three video paths of an ExoEngine, the entries of a context menu, and a
 * Modifier whose position follows an animated Offset. Kinds 0 and 1 are composable bodies. They
 * take the composer from arg2 and the changed mask from arg3, may skip, and return Unit. The last
 * kind ignores arg1 and arg3 and returns the Modifier it builds. Each branch reads remembered
 * slots in sequence, so the order of rememberedValue calls inside a branch must stay the same
 * between recompositions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package ru.elnoto.sleepyowl.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.text.selection.OffsetDisplacementThreshold
import androidx.compose.foundation.text.selection.`SelectionMagnifierKt$$ExternalSyntheticLambda3`
import androidx.compose.foundation.text.selection.UnspecifiedSafeOffsetVectorConverter
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import coil3.`RealImageLoader$execute$2`
import ru.elnoto.sleepyowl.playback.api.VideoPathSwitchable
import ru.elnoto.sleepyowl.playback.exo.ExoEngine
import ru.elnoto.sleepyowl.ui.TourScreenLambda3

// kind 0: video path choice panel; 1: context menu content; else: a Modifier fed by an animated Offset.
class PlayerScreenLambda43(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val kind: Byte,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * first and second are cast according to kind, so each kind must be paired with its matching
     * objects or the casts throw ClassCastException.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        val unit = Unit
        val empty = Composer.Empty
        when (kind.toInt()) {
            0 -> {
                val engine = first as ExoEngine
                val state = second as PlayerUiState
                val composer = arg2 as GapComposer
                val intValue = arg3 as Int
                // The body runs only when shouldExecute agrees: with arg3 = 16 the test (16 and
                // 0x11) != 16 is false, and with arg3 = 0 it is true. When skipped, skipToGroupEnd
                // keeps the previous output.
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The Auto subtitle reports the path actually in use, while each entry's
                    // selected flag compares against pathMode, so Auto can show as selected while
                    // its subtitle says GPU.
                    val current = if (engine.usingGpuPath) "сейчас через GPU" else "сейчас видеослой"
                    val auto = PanelChoice(
                        "path/AUTO",
                        "Авто",
                        current,
                        engine.pathMode == VideoPathSwitchable.Mode.AUTO,
                        null,
                    )
                    val videoPlane = PanelChoice(
                        "path/VIDEO_PLANE",
                        "Видеослой ТВ",
                        "HDR, обработка ТВ",
                        engine.pathMode == VideoPathSwitchable.Mode.VIDEO_PLANE,
                        null,
                    )
                    val gpu = PanelChoice(
                        "path/GPU",
                        "Через GPU",
                        "без HDR, до 1080p",
                        engine.pathMode == VideoPathSwitchable.Mode.GPU,
                        null,
                    )
                    val list = listOf(auto, videoPlane, gpu)
                    // The selection callback is rebuilt when the engine instance or the UI state
                    // changes, so a pick never reaches a stale engine or state.
                    val changed = composer.changedInstance(engine) or composer.changed(state)
                    var onSelect = composer.rememberedValue()
                    if (changed || onSelect === empty) {
                        onSelect = TourScreenLambda3(engine, state, 24.toByte())
                        composer.updateRememberedValue(onSelect)
                    }
                    PanelList(list, null, onSelect as (Any?) -> Unit, composer, 48)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            1 -> {
                val content = first as (ContextMenuScope) -> Unit
                val colors = second as ContextMenuColors
                val composer = arg2 as GapComposer
                val intValue = arg3 as Int
                if (composer.shouldExecute(1 and intValue, (intValue and 0x11) != 16)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = ContextMenuScope()
                        composer.updateRememberedValue(remembered)
                    }
                    val scope = remembered as ContextMenuScope
                    // Clearing is needed because content adds entries to the reused scope on every
                    // call, and without it each recomposition would append duplicates.
                    scope.composables.clear()
                    content(scope)
                    scope.Content(colors, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }

            else -> {
                val target = first as () -> Offset
                val modifierFactory = second as (() -> Offset) -> Modifier
                val composer = arg2 as GapComposer
                // The replace group is closed by end(false) before the return, and this branch
                // makes no skip check, so it recomputes on every call.
                composer.startReplaceGroup(759876635)
                var derived = composer.rememberedValue()
                if (derived === empty) {
                    // Created once from the first target lambda and then reused, it keeps tracking
                    // whatever that lambda reads.
                    derived = derivedStateOf(target)
                    composer.updateRememberedValue(derived)
                }
                val state = derived as State<Offset>
                var remembered = composer.rememberedValue()
                if (remembered === empty) {
                    // The animation starts at the target's current value, so the first frame shows
                    // no jump.
                    remembered = Animatable(state.value, UnspecifiedSafeOffsetVectorConverter, OffsetDisplacementThreshold)
                    composer.updateRememberedValue(remembered)
                }
                val animatable = remembered as Animatable<*, *>
                val changedInstance = composer.changedInstance(animatable)
                var effect = composer.rememberedValue()
                // The effect is rebuilt when the Animatable instance changes, but LaunchedEffect
                // is keyed on Unit, so it starts once when this enters composition.
                if (changedInstance || effect === empty) {
                    effect = `RealImageLoader$execute$2`(state, animatable, null, 5.toByte())
                    composer.updateRememberedValue(effect)
                }
                Updater.LaunchedEffect(composer, unit, effect as Function2<Any?, Any?, Any?>)
                val internalState = animatable.internalState
                val changed = composer.changed(internalState)
                var position = composer.rememberedValue()
                if (changed || position === empty) {
                    // The position lambda reads the Animatable's internal state, so the Modifier
                    // follows the animated value rather than the raw target.
                    position = `SelectionMagnifierKt$$ExternalSyntheticLambda3`(internalState, 0.toByte())
                    composer.updateRememberedValue(position)
                }
                val modifier = modifierFactory(position as () -> Offset)
                composer.end(false)
                return modifier
            }
        }
    }
}
