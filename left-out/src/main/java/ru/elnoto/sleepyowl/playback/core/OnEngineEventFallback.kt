/*
 * Recovers a session after an engine error: it starts the next provider at the same position,
 * fails if transcoding was already tried, or otherwise forces a transcode with the top-ranked
 * provider.
 */
package ru.elnoto.sleepyowl.playback.core

import ru.elnoto.sleepyowl.playback.api.EngineEvent
import ru.elnoto.sleepyowl.playback.api.EngineProvider

internal suspend fun PlaybackSession.onEngineEventFallback(
    provider: EngineProvider?,
    position: Long,
    failedEngine: String?,
    playbackEvent: EngineEvent,
) {
    try {
        when {
            provider != null -> launchEngine(
                provider, position, forceTranscode = false,
                reason = "fallback после ошибки $failedEngine",
            )
            // The event is cast to Error; any other event type throws here and is reported by the
            // catch below.
            transcodeTried -> fail(
                "Воспроизведение не удалось: ${(playbackEvent as EngineEvent.Error).error.message}",
                (playbackEvent as EngineEvent.Error).error.cause,
            )
            else -> {
                // Все движки прошли без запуска — последний шанс: транскод.
                val lastResort = ranking.first().provider
                // first() throws on an empty ranking, which also ends in the catch.
                launchEngine(
                    lastResort, position, forceTranscode = true,
                    reason = "все движки не смогли — транскод",
                )
            }
        }
    } catch (t: Throwable) {
        fail("Не удалось переключиться", t)
    }
}
