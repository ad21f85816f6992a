/*
 * Forwards each engine event collected from a flow to the session's onEngineEvent, tagged with the
 * generation number this collector was created with.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlinx.coroutines.flow.FlowCollector

import ru.elnoto.sleepyowl.playback.api.EngineEvent

class EngineEventCollector(
    private val session: PlaybackSession,
    private val gen: Int,
) : FlowCollector<EngineEvent> {
    override suspend fun emit(value: EngineEvent) {
        val pendingStops = PlaybackSession.pendingStops
        this.session.onEngineEvent(this.gen, value)
    }
}
