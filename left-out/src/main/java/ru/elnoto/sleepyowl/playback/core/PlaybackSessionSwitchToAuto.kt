/*
 * Holds three private switch steps for a PlaybackSession. The first returns to the automatic plan
 * with a ranked engine: it clears the manual choice and resets the fallback fields to their
 * defaults, then launches that engine with its verdict as the reason. The second launches a
 * transcode provider and marks it as manual. The third reports playback start to the Jellyfin
 * server at a given position.
 */
package ru.elnoto.sleepyowl.playback.core

import kotlinx.coroutines.flow.update

import org.jellyfin.sdk.api.client.extensions.sessionApi
import org.jellyfin.sdk.api.okhttp.OkHttpClient
import org.jellyfin.sdk.model.api.PlaybackOrder
import org.jellyfin.sdk.model.api.PlaybackStartInfo
import org.jellyfin.sdk.model.api.RepeatMode

import ru.elnoto.sleepyowl.playback.api.EngineProvider

/**
 * Переключение на авто-план с указанной позиции: сбрасывает ручной выбор и
 * запускает движок из ранжирования с его вердиктом в качестве причины.
 */
private suspend fun PlaybackSession.switchToAutoEngine(
    engine: RankedEngine,
    position: Long,
) {
    // Empties the set of tried engines and clears the transcode flag so the automatic plan starts
    // from a clean state.
    tried.clear()
    transcodeTried = false
    nextVideoPath = defaults.videoPath
    nextDolbyVision = null
    defaultDolbyVision = true
    manualEngine = false
    // Mirrors the field into the UI state before launching, so the screen stops showing manual
    // mode.
    _state.update { it.copy(manualEngine = false) }
    launchEngine(
        engine.provider, position, markManual = false,
        reason = engine.verdict.describe(),
    )
}

/**
 * Ручной запуск транскода с указанной позиции.
 */
private suspend fun PlaybackSession.switchToAutoTranscode(
    provider: EngineProvider,
    position: Long,
) {
    // Unlike the automatic switch, this keeps the tried and fallback fields as they are and flags
    // the launch as manual.
    launchEngine(provider, position, markManual = true, reason = "транскод вручную")
}

/**
 * Сообщает серверу о старте воспроизведения с указанной позиции.
 */
private suspend fun PlaybackSession.switchToAutoReport(
    client: OkHttpClient,
    position: Long,
) {
    // Jellyfin ticks are 100 ns, so each millisecond becomes 10,000 ticks. For example, 90,000 ms
    // is reported as 900,000,000 ticks.
    client.sessionApi.reportPlaybackStart(
        PlaybackStartInfo(
            canSeek = true,
            itemId = item.id,
            mediaSourceId = source.id,
            audioStreamIndex = selection.audioStreamIndex,
            subtitleStreamIndex = selection.subtitleStreamIndex,
            isPaused = false,
            isMuted = false,
            positionTicks = position * 10_000,
            playMethod = playMethod,
            playSessionId = playSessionId,
            repeatMode = RepeatMode.REPEAT_NONE,
            playbackOrder = PlaybackOrder.DEFAULT,
        ),
    )
}
