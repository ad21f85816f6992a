/*
 * Runs one of the session's three per-generation coroutines and passes along the generation number
 * it was created with. One class covers all three. Each branch follows the same pattern: set
 * label, call the session method with this lambda as its continuation, and report whether that
 * call suspended. create keeps the session and generation for every copy.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda1`

class LaunchEngineLoopLambda(
    private val session: PlaybackSession,
    private val gen: Int,
    completion: Continuation<Any?>?,
    private val kind: Byte,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    private var label: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (this.kind) {
            // Any kind other than 0 or 1 becomes 2 in the copy, and 2 still selects the final
            // branch.
            0.toByte() -> LaunchEngineLoopLambda(this.session, this.gen, completion as Continuation<Any?>, 0)
            1.toByte() -> LaunchEngineLoopLambda(this.session, this.gen, completion as Continuation<Any?>, 1)
            else -> LaunchEngineLoopLambda(this.session, this.gen, completion as Continuation<Any?>, 2)
        } as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>): Any? {
        return (create(scope, continuation) as LaunchEngineLoopLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // o1 stays Unit unless the chosen call suspends, so a loop that returns without suspending
        // completes this lambda with Unit.
        var o1: Any? = Unit
        val singletons = COROUTINE_SUSPENDED
        // kind 0 runs the tick loop, kind 1 the first-frame watchdog, others the stall watchdog
        when (this.kind) {
            0.toByte() -> {
                if (this.label) {
                    if (this.label) {
                        result.getOrThrow()
                    } else {
                        `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
                        o1 = null
                    }
                } else {
                    result.getOrThrow()
                    // The label is set before the call, so a resume after suspension goes to the
                    // first branch, which only rethrows a failure and then finishes.
                    this.label = true
                    val pendingStops = PlaybackSession.pendingStops
                    // Only the suspension marker is checked here; any other value that tickLoop
                    // returns is discarded in favour of Unit.
                    if (this.session.tickLoop(this.gen, this) == singletons) {
                        o1 = singletons
                    }
                }
            }
            1.toByte() -> {
                if (this.label) {
                    if (this.label) {
                        result.getOrThrow()
                    } else {
                        `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
                        o1 = null
                    }
                } else {
                    result.getOrThrow()
                    this.label = true
                    val pendingStops = PlaybackSession.pendingStops
                    // This branch works like the tick branch, and the watchdog's own non-suspended
                    // result is likewise dropped.
                    if (this.session.firstFrameWatchdog(this.gen, this) == singletons) {
                        o1 = singletons
                    }
                }
            }
            else -> {
                if (this.label) {
                    if (this.label) {
                        result.getOrThrow()
                    } else {
                        `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
                        o1 = null
                    }
                } else {
                    result.getOrThrow()
                    this.label = true
                    val pendingStops = PlaybackSession.pendingStops
                    // As in the other branches, only COROUTINE_SUSPENDED from stallWatchdog is
                    // passed on.
                    if (this.session.stallWatchdog(this.gen, this) == singletons) {
                        o1 = singletons
                    }
                }
            }
        }
        return o1
    }
}
