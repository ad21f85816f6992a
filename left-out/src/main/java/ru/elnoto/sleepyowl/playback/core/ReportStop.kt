package ru.elnoto.sleepyowl.playback.core

import org.jellyfin.sdk.api.client.extensions.sessionApi
import org.jellyfin.sdk.api.client.extensions.videosApi
import org.jellyfin.sdk.model.api.PlayMethod
import org.jellyfin.sdk.model.api.PlaybackStopInfo

import ru.elnoto.sleepyowl.core.common.Log
import kotlin.coroutines.cancellation.CancellationException

/**
 * Errors other than cancellation are logged, never thrown; a failed stop report skips the emit and the encoding stop.
 */
internal suspend fun PlaybackSession.reportStopped(
    method: PlayMethod,
    sessionId: String?,
    positionMs: Long,
) = runCatching {
    // Ticks are 100 ns each, so 1,500 ms becomes 15,000,000 ticks.
    session.call { client ->
        client.sessionApi.reportPlaybackStopped(
            PlaybackStopInfo(
                itemId = item.id,
                positionTicks = positionMs * 10_000,
                mediaSourceId = source.id,
                playSessionId = sessionId,
            ),
        )
    }
    // Сигнал об изменении пользовательских данных элемента.
    session._userDataChanges.tryEmit(item.id)
    // Для транскода — отдельно остановить кодирование на сервере.
    if (method == PlayMethod.TRANSCODE && sessionId != null) {
        // Only transcodes with a known session id have a server encoding to stop.
        session.call { client ->
            client.videosApi.stopActiveEncodings(deviceId = session.deviceId, playSessionId = sessionId)
        }
    }
}.onFailure { if (it is CancellationException) throw it; Log.w(it, "reportPlaybackStopped failed") }
