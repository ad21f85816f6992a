/*
 * Runs as a coroutine body that subscribes the session to a newly launched engine's event flow,
 * wrapping the session in an EngineEventCollector bound to the generation it was started for.
 * create copies the captured engine, session and generation into a fresh instance, and invoke runs
 * that copy from the start.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda1`

import ru.elnoto.sleepyowl.playback.api.PlaybackEngine

class LaunchEngineEventLambda(
    private val newEngine: PlaybackEngine,
    private val session: PlaybackSession,
    private val gen: Int,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    private var label: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LaunchEngineEventLambda(
            this.newEngine,
            this.session,
            this.gen,
            completion as Continuation<Any?>
        ) as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>): Any? {
        return (create(scope, continuation) as LaunchEngineEventLambda).invokeSuspend(Result.success(Unit))
    }

    /**
     * The first run starts collecting and always returns COROUTINE_SUSPENDED; a later resume finds
     * label set, rethrows a failed result and otherwise finishes with Unit.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (this.label) {
            if (this.label) {
                result.getOrThrow()
                return Unit
            }
            `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        result.getOrThrow()
        val events = this.newEngine.events
        val collector = EngineEventCollector(this.session, this.gen)
        // The label has to be set before collect starts, so that any resumption goes to the
        // completion branch instead of collecting a second time.
        this.label = true
        events.collect(collector, this)
        return COROUTINE_SUSPENDED
    }
}
