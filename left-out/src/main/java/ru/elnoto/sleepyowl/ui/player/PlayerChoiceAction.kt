/*
 * Merges five one-argument actions behind one function type: classId picks the branch and fixes
 * how the four captured values and the argument are cast. Branch 0 applies a picked decoder option
 * to the playback session, branches 1 and 2 scroll from animation frames, branch 3 starts text
 * input for a focused field, and any other value reacts to a chosen episode id. Every branch
 * returns Unit except branch 3, which returns a new onDispose object.
 */
package ru.elnoto.sleepyowl.ui.player

import _COROUTINE.ArtificialStackFrames
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$doFlingAnimation$2$reverseScope$1`
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import java.util.UUID
import kotlin.jvm.internal.Ref
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState
import ru.elnoto.sleepyowl.playback.exo.ExoEngine
import ru.elnoto.sleepyowl.ui.`BrowseScreensKt$$ExternalSyntheticLambda0`
import ru.elnoto.sleepyowl.ui.person.`PersonScreenKt$$ExternalSyntheticLambda3`

// classId selects which of the merged actions runs; the captured values depend on it.
class PlayerChoiceAction(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Byte,
) : (Any?) -> Any {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?): Any {
        when (classId.toInt()) {
            0 -> {
                val engine = first as ExoEngine
                val session = second as PlaybackSession
                val active = third as PlaybackEngine?
                val onReady = fourth as Function0<*>
                val choice = p1 as PanelChoice
                // The option counts as on only when its key ends with "true"; any other ending
                // means off.
                val on = choice.key.endsWith("true")
                // The engine is switched only when the wanted setting differs from the current
                // one, keeping the path mode if the active engine is an ExoEngine and passing null
                // otherwise; onReady runs either way.
                if (on != engine.useDolbyVisionDecoder) {
                    session.switchEngine(
                        engineId = "exo",
                        path = (active as? ExoEngine)?.pathMode,
                        useDolbyVisionDecoder = on,
                    )
                }
                onReady.invoke()
                return Unit
            }
            1 -> {
                val current = first as Ref.FloatRef
                val reverseScope = second as `ScrollingLogic$doFlingAnimation$2$reverseScope$1`
                val velocityLeft = third as Ref.FloatRef
                val it = p1 as AnimationScope<Any?, AnimationVector>
                // Each frame scrolls by the change since the last frame: if the value moves to 14
                // while current holds 10, delta is 4 and current becomes 14.
                val delta = (it.value as Number).toFloat() - current.element
                val consumed = reverseScope.scrollBy(delta)
                current.element = (it.value as Number).toFloat()
                velocityLeft.element =
                    (it.typeConverter.convertFromVector.invoke(it.velocityVector) as Number).toFloat()
                // The fling stops once consumed and requested differ by more than 0.5, e.g. delta
                // 4 with 3 consumed gives 1 and cancels.
                if (Math.abs(delta - consumed) > 0.5f) {
                    it.cancelAnimation()
                }
                return Unit
            }
            2 -> {
                val current = first as Ref.FloatRef
                val scrollingLogic = second as MouseWheelScrollingLogic
                val nestedScrollScope = third as `ScrollingLogic$nestedScrollScope$1`
                val toScroll = fourth as `PersonScreenKt$$ExternalSyntheticLambda3`
                val it = p1 as AnimationScope<Any?, AnimationVector>
                val delta = (it.value as Number).toFloat() - current.element
                // Tiny deltas are neither dispatched nor added to current, so they build up until
                // a later frame's delta is large enough.
                if (!ArtificialStackFrames.isLowScrollingDelta(delta)) {
                    val consumed = scrollingLogic.dispatchMouseWheelScroll(nestedScrollScope, delta)
                    // If a noticeable part of the delta is left unconsumed, the animation is
                    // cancelled and the toScroll check is skipped.
                    if (!ArtificialStackFrames.isLowScrollingDelta(delta - consumed)) {
                        it.cancelAnimation()
                        return Unit
                    }
                    current.element += delta
                }
                // toScroll receives the total scrolled so far and ends the animation when it
                // returns true.
                if (toScroll.invoke(current.element) as Boolean) {
                    it.cancelAnimation()
                }
                return Unit
            }
            3 -> {
                val ti = first as LegacyTextFieldState
                val service = second as TextInputService
                val value = third as TextFieldValue
                val imeOptions = fourth as ImeOptions
                // Input starts only while the field has focus; the one new session is stored in
                // the service, in sessionRef for the edit-command callback, and on the field
                // state.
                if (ti.hasFocus) {
                    val processor = ti.processor
                    val onValueChange = ti.onValueChange
                    val onImeActionPerformed = ti.onImeActionPerformed
                    val sessionRef = Ref.ObjectRef<TextInputSession>()
                    val onEditCommand = `BrowseScreensKt$$ExternalSyntheticLambda0`(processor, onValueChange, sessionRef)
                    val platformTextInputService = service.platformTextInputService
                    platformTextInputService.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
                    val session = TextInputSession(service, platformTextInputService)
                    service._currentInputSession.set(session)
                    sessionRef.element = session
                    ti.inputSession = session
                }
                return `CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`()
            }
            else -> {
                val model = first as PlayerViewModel
                val playbackState = second as MutableState<*>
                val st = third as PlayerUiState
                val nextEpisode = fourth as NextEpisode?
                val id = p1 as UUID
                // Picking the episode already playing just closes the drawer and focuses
                // play/pause; any other id hides the OSD and starts that episode.
                if (id == (playbackState.value as PlaybackUiState).itemId) {
                    st.drawer = false
                    st.focus(st.playPause)
                } else {
                    hideOsd(st, nextEpisode)
                    model.playEpisode(id)
                }
                return Unit
            }
        }
    }
}
