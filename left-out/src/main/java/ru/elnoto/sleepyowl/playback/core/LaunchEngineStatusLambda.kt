/*
 * Feeds a newly launched engine's state flow or stats flow into the session's UI state through an
 * EngineStatusCollector of the matching kind. create copies the engine, session and kind into a
 * fresh instance. invoke starts that copy's body, ignores what the body returns, and always
 * reports COROUTINE_SUSPENDED to its caller.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda1`

import ru.elnoto.sleepyowl.playback.api.PlaybackEngine

class LaunchEngineStatusLambda(
    private val newEngine: PlaybackEngine,
    private val session: PlaybackSession,
    completion: Continuation<Any?>?,
    private val kind: Byte,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    private var label: Boolean = false

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LaunchEngineStatusLambda(
            this.newEngine,
            this.session,
            completion as Continuation<Any?>,
            this.kind
        ) as Continuation<Unit>
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Any?>): Any? {
        (create(scope, continuation) as LaunchEngineStatusLambda).invokeSuspend(Result.success(Unit))
        return COROUTINE_SUSPENDED
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The first run returns COROUTINE_SUSPENDED after starting collect, and a resumed run
        // returns null instead.
        var singletons: Any? = COROUTINE_SUSPENDED
        if (this.label) {
            if (!this.label) {
                `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("call to 'resume' before 'invoke' with coroutine")
            } else {
                result.getOrThrow()
                `OkHttpClient$$ExternalSyntheticBUOutline0`.`m$5`()
            }
            singletons = null
        } else {
            result.getOrThrow()
            // kind 0 collects engine state, others collect engine stats
            when (this.kind) {
                0.toByte() -> {
                    val state = this.newEngine.state
                    // The collector's kind byte matches this branch, 0 here and 1 for stats, so
                    // the collector's cast agrees with the flow it receives.
                    val collector = EngineStatusCollector(this.session, 0)
                    // The label is set before collecting, so a resumption takes the completion
                    // branch instead of subscribing again.
                    this.label = true
                    state.collect(collector, this)
                }
                else -> {
                    val stats = this.newEngine.stats
                    val collector = EngineStatusCollector(this.session, 1)
                    this.label = true
                    stats.collect(collector, this)
                }
            }
        }
        return singletons
    }
}
