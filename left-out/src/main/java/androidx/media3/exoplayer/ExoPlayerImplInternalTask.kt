/*
 * Runs one of three deferred actions chosen by classId, and what target and index mean depends on
 * that choice. Branch 0 sends an analytics event through the internal player's collector, and
 * branch 1 passes index to an IntConsumer. Any other classId goes through the audio event
 * dispatcher to the player's state object: it must run on that object's handler looper, increments
 * a counter, schedules background work, and then updates the foreground state with index.
 */
package androidx.media3.exoplayer

import android.os.Looper
import androidx.media3.common.util.SystemHandlerWrapper
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.hls.HlsMediaPeriodSyntheticLambda0

import java.util.function.IntConsumer

class ExoPlayerImplInternalTask(
    val target: Any,
    val index: Int,
    val classId: Byte
) : Runnable {
    /**
     * The Boolean is ignored and classId is fixed at 0.
     */
    constructor(playerInternal: ExoPlayerImplInternal, index: Int, unused: Boolean) : this(playerInternal, index, 0)

    override fun run() {
        when (classId.toInt()) {
            0 -> {
                val playerInternal = this.target as ExoPlayerImplInternal
                val analyticsCollector = playerInternal.analyticsCollector
                playerInternal.renderers[this.index].primaryRenderer.trackType
                // The event time comes from the media period being read, and the event goes to the
                // collector's listeners.
                analyticsCollector.sendEvent(
                    analyticsCollector.generateReadingMediaPeriodEventTime(), 1033,
                    HlsMediaPeriodSyntheticLambda0(
                        2
                    )
                )
            }

            1 -> (this.target as IntConsumer).accept(this.index)
            else -> {
                val listener =
                    (this.target as AudioRendererEventListener.EventDispatcher).listener
                val deviceInfo = Util.DEVICE_DEBUG_INFO
                val audioSessionIdState =
                    (listener as ExoPlayerImpl.ComponentListener).exoPlayerImpl.audioSessionIdState
                val lambda = ExoPlayerImplSyntheticLambda22(1, this.index)
                // Throws IllegalStateException unless the current thread's looper is the handler's
                // looper, so this branch must run on that thread.
                check(
                    Looper.myLooper() == (audioSessionIdState!!.unusedParsableByteArrays as SystemHandlerWrapper).handler.looper
                )
                // The counter is incremented before the background work is scheduled.
                audioSessionIdState.reorderingQueueSize++
                audioSessionIdState.runInBackground<Any>(
                    ExoPlayerImplSyntheticLambda20(
                        audioSessionIdState,
                        lambda,
                        3
                    )
                )
                val pendingBuffers = audioSessionIdState.pendingBuffers as Int?
                audioSessionIdState.updateStateInForeground(this.index)
            }
        }
    }
}
