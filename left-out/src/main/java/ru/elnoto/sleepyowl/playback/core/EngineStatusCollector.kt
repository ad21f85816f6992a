/*
 * Folds values from an engine flow into the session's UI state flow, with kind choosing how each
 * value is read: 0 casts it to EngineState, and any other kind casts it to EngineStats. Each
 * update copies the current PlaybackUiState, so only the targeted fields change and all other
 * fields keep their current values.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlowImpl

import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.EngineState.Phase
import ru.elnoto.sleepyowl.playback.api.EngineStats

class EngineStatusCollector(
    private val session: PlaybackSession,
    private val kind: Byte,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val impl: StateFlowImpl<PlaybackUiState> = session._state
        // Retry until the UI state update wins the compare-and-set
        when (this.kind) {
            0.toByte() -> {
                val state = value as EngineState
                var o1: Any?
                var state1: PlaybackUiState
                var z: Boolean
                do {
                    o1 = impl.value
                    state1 = o1
                    // Buffering is true only while the engine phase is BUFFERING, and any other
                    // phase clears it, so the flag follows each state emission.
                    z = state.phase == Phase.BUFFERING
                } while (!impl.compareAndSet(
                        o1,
                        state1.copy(
                            buffering = z,
                            engineState = state
                        )
                    )
                )
            }
            else -> {
                val stats = value as EngineStats
                var current: Any?
                do {
                    current = impl.value
                } while (!impl.compareAndSet(current, (current as PlaybackUiState).copy(engineStats = stats)))
            }
        }
    }
}
