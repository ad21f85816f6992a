/*
 * Four suspend helpers used by the login screen: a countdown loop that publishes the remaining
 * seconds into a Compose state, and three one-line forwarders to a playback session, a view
 * holder's fling dispatcher and an Animatable.
 */
package ru.elnoto.sleepyowl.ui.login

import android.os.SystemClock

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.text.selection.MagnifierSpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.viewinterop.AndroidViewHolder

import kotlinx.coroutines.delay

import ru.elnoto.sleepyowl.playback.core.PlaybackSession

object CountdownLambda {
    /** Раз в секунду записывает в [left] число секунд до [expiresAt], не меньше нуля. */
    suspend fun countdown(expiresAt: Long, left: MutableState<Long>): Nothing {
        // The loop never returns, which matches the Nothing return type; it stops only when the
        // calling coroutine is cancelled, which makes delay throw.
        while (true) {
            // Integer division truncates toward zero. For example, 5,900 ms left gives 5, and -700
            // ms left gives 0.
            var seconds = (expiresAt - SystemClock.elapsedRealtime()) / 1000L
            // This clamp covers times more than a second past expiry, such as -2,300 ms, which
            // would otherwise give -2.
            if (seconds < 0L) {
                seconds = 0L
            }
            // The value is written before the first delay, so the state is correct immediately
            // rather than one second later.
            left.value = seconds
            delay(1000L)
        }
    }

    suspend fun reportStop(session: PlaybackSession, position: Long) {
        session.reportStop(position)
    }

    suspend fun dispatchPreFling(holder: AndroidViewHolder, velocity: Velocity) {
        holder.dispatcher.dispatchPreFling(velocity)
    }

    suspend fun animateOffset(animatable: Animatable<Offset, AnimationVector2D>, target: Offset) {
        animatable.animateTo(
            targetValue = target,
            animationSpec = MagnifierSpringSpec
        )
    }
}
