/*
 * Runs a focus change on PlayerUiState as a coroutine body. invoke builds a fresh copy through
 * create and runs invokeSuspend on it at once. Neither kind ever suspends, so the work finishes
 * inside invoke, which then returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package ru.elnoto.sleepyowl.ui.player

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

// kind 0 focuses play/pause; other kinds first close an open drawer.
class PlayerUiFocusLambda(
    @JvmField val ui: PlayerUiState,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Any nonzero kind becomes 1 in the copy, which invokeSuspend treats the same as every
        // other nonzero kind.
        if (kind.toInt() != 0) return PlayerUiFocusLambda(ui, completion as Continuation<Any?>, 1)
        return PlayerUiFocusLambda(ui, completion as Continuation<Any?>, 0)
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? {
        (create(scope, completion) as PlayerUiFocusLambda).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind.toInt()) {
            0 -> {
                // getOrThrow rethrows a failure delivered to the body before any focus is moved.
                result.getOrThrow()
                ui.focus(ui.playPause)
                return Unit
            }

            else -> {
                result.getOrThrow()
                // Play/pause gets focus only when the drawer was open; with the drawer already
                // closed, focus is left where it is.
                if (ui.drawer) {
                    ui.drawer = false
                    ui.focus(ui.playPause)
                }
                return Unit
            }

        }
    }
}
