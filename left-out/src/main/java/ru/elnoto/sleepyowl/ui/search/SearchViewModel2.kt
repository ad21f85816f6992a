/*
 * Coroutine helpers: a mutex-held scoped job, a seekable scene transition that runs from its
 * current fraction, and a bridge that copies a flow into a shared flow under a start policy.
 */
package ru.elnoto.sleepyowl.ui.search

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.TransitionInstance
import androidx.navigation3.scene.SinglePaneScene
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The lock is held until the job and every child coroutine it launches have finished, because
 * coroutineScope waits for all of them.
 */
suspend fun Mutex.lockedWrite(job: suspend CoroutineScope.() -> Unit) = withLock {
    coroutineScope {
        job()
    }
}

internal suspend fun SeekableTransitionState<SinglePaneScene>.animateTransition(
    scene: SinglePaneScene,
    transition: TransitionInstance,
    coroutineScope: CoroutineScope,
) {
    // When the transition is not already on this scene, there is no fraction to resume from, so it
    // animates normally.
    if (currentState != scene) {
        animateTo(scene)
        return
    }

    val totalDurationMillis = transition.totalDurationNanos / 1_000_000L
    val target: Float
    val durationMillis: Int

    if (transition.targetState == scene) {
        target = 1f
        // Moving toward the scene, only the remaining part is timed. For example, at fraction 0.25
        // with a 400 ms transition, it runs 300 ms up to 1.
        durationMillis = ((1 - fraction) * totalDurationMillis).toInt()
    } else {
        target = 0f
        // Moving away, the elapsed part is replayed backward. At fraction 0.25 with 400 ms, it
        // runs 100 ms down to 0.
        durationMillis = (fraction * totalDurationMillis).toInt()
    }

    // Each frame launches seekTo in the given scope rather than calling it inside the frame
    // callback.
    animate(fraction, target, animationSpec = tween(durationMillis = durationMillis)) { value, _ ->
        coroutineScope.launch { seekTo(value, scene) }
    }
}

/**
 * Feeds this flow into [flow], starting and stopping as [started] commands.
 */
suspend fun <T> Flow<T>.shareFlow(started: SharingStarted, flow: MutableSharedFlow<T>, initialValue: T) {
    when (started) {
        SharingStarted.Eagerly -> {
            collect {
                flow.emit(it)
            }
        }

        SharingStarted.Lazily -> {
            // Lazily waits for the first subscriber and then collects forever, ignoring later
            // unsubscribes.
            flow.subscriptionCount.first { it > 0 }
            collect {
                flow.emit(it)
            }
        }

        else -> {
            // collectLatest cancels the running upstream collection whenever the command changes,
            // so STOP ends collection. STOP_AND_RESET_REPLAY_CACHE also pushes initialValue
            // without suspending.
            started.command(flow.subscriptionCount).distinctUntilChanged().collectLatest {
                when (it) {
                    SharingCommand.START -> collect { value -> flow.emit(value) }
                    SharingCommand.STOP -> Unit
                    SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> flow.tryEmit(initialValue)
                }
            }
        }
    }
}
