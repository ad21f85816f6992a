/*
 * Holds the suspended progress of the session's firstFrameWatchdog, so that method can continue
 * from its saved label, saved int and last result each time invokeSuspend re-enters it.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FirstFrameWatchdogContinuation(
    private val session: PlaybackSession,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var i0: Int = 0
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the continuation as resumed so the state machine reuses it
        label = label or Int.MIN_VALUE
        return session.firstFrameWatchdog(0, this)
    }
}
