/*
 * Coroutine bodies for the end of an episode, both built around a NextEpisode. Kind 0 is built on
 * a PlayerViewModel and starts the next episode when either flag allows it. Kind 1 is built on a
 * PlayerUiState; it may wait one frame and then restore focus. invoke runs a fresh copy from
 * create, and only kind 1 passes back a possible COROUTINE_SUSPENDED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.Updater
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// kind 0 starts the next episode; kind 1 waits a frame, then restores focus.
class PlayerUiNextEpisodeLambda : SuspendLambda, Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Holds a PlayerViewModel for kind 0 and a PlayerUiState for kind 1, and invokeSuspend casts
     * it by kind.
     */
    @JvmField
    val vm: Any
    @JvmField
    val nextCountedDown: Boolean
    @JvmField
    val nextEpisode: NextEpisode?
    @JvmField
    val kind: Byte
    // In kind 1 this marks that the frame wait has already been started.
    @JvmField
    var creditsGo: Boolean = false

    constructor(
        creditsGo: Boolean,
        nextCountedDown: Boolean,
        nextEpisode: NextEpisode?,
        vm: PlayerViewModel,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        this.kind = 0
        this.creditsGo = creditsGo
        this.nextCountedDown = nextCountedDown
        this.nextEpisode = nextEpisode
        this.vm = vm
    }

    constructor(
        nextCountedDown: Boolean,
        vm: PlayerUiState,
        nextEpisode: NextEpisode?,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        this.kind = 1
        this.nextCountedDown = nextCountedDown
        this.vm = vm
        this.nextEpisode = nextEpisode
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The kind 1 copy does not carry creditsGo over, so each fresh run starts with the frame
        // wait not yet begun.
        if (kind.toInt() != 0) return PlayerUiNextEpisodeLambda(nextCountedDown, vm as PlayerUiState, nextEpisode, completion as Continuation<Any?>)
        return PlayerUiNextEpisodeLambda(creditsGo, nextCountedDown, nextEpisode, vm as PlayerViewModel, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        if (kind.toInt() != 0) return (create(scope, completion) as PlayerUiNextEpisodeLambda).invokeSuspend(Result.success(Unit))
        (create(scope, completion) as PlayerUiNextEpisodeLambda).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val ep = nextEpisode
        val nextCountedDown = this.nextCountedDown
        val payload = Unit
        val state = vm
        when (kind.toInt()) {
            0 -> {
                result.getOrThrow()
                // Either flag is enough, but a null episode blocks playback. For example,
                // creditsGo false and nextCountedDown true with an episode plays ep.id, while ep
                // null does nothing.
                if ((creditsGo || nextCountedDown) && ep != null) {
                    (state as PlayerViewModel).playEpisode(ep.id)
                }
                return payload
            }

            else -> {
                val uiState = state as PlayerUiState
                if (creditsGo) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    if (nextCountedDown) {
                        // When the countdown has already run, kind 1 returns before the frame wait
                        // and leaves focus alone.
                        return payload
                    }
                    val lambda = PlayerPanelsLambda7(6.toByte())
                    // The marker is set before suspending, so on resumption the body takes the
                    // first branch instead of waiting again.
                    creditsGo = true
                    val frameClock = Updater.getMonotonicFrameClock(context)
                    val nanos = suspend<Any?> { frameClock.withFrameNanos(lambda) }.startCoroutineUninterceptedOrReturn(this)
                    if (nanos === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                // Focus is restored only when the skip button held it or nothing had focus.
                // skipFocused is cleared in both cases, but focus moves only when there is no next
                // episode: to play/pause while the OSD shows, and to the root otherwise.
                if (uiState.skipFocused || !uiState.hasFocus) {
                    uiState.skipFocused = false
                    if (ep == null) {
                        uiState.focus(if (uiState.osd) uiState.playPause else uiState.root)
                    }
                }
                return payload
            }

        }
    }
}
