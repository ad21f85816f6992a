/*
 * Holds the suspended progress of the session's launchEngine: the provider, string, engine, long,
 * int and flag slots, together with the label and the last result, let launchEngine continue from
 * where it stopped each time invokeSuspend re-enters it with this object.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import ru.elnoto.sleepyowl.playback.api.EngineProvider
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine

class LaunchEngineContinuation(
    private val session: PlaybackSession,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var i0: Int = 0
    var j0: Long = 0L
    var l0: EngineProvider? = null
    var l1: String? = null
    var l2: PlaybackEngine? = null
    var z0: Boolean = false
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the continuation as resumed so the state machine reuses it
        label = label or Int.MIN_VALUE
        return session.launchEngine(null, 0L, false, null, this)
    }
}
