package ru.elnoto.sleepyowl.playback.core

import org.jellyfin.sdk.api.client.extensions.sessionApi
import org.jellyfin.sdk.api.okhttp.OkHttpClient
import org.jellyfin.sdk.model.api.PlaybackOrder
import org.jellyfin.sdk.model.api.PlaybackProgressInfo
import org.jellyfin.sdk.model.api.RepeatMode

/** Отправка текущего прогресса воспроизведения на сервер. */
internal suspend fun PlaybackSession.reportProgressTo(
    client: OkHttpClient,
    isPaused: Boolean,
    positionTicks: Long,
) = client.sessionApi.reportPlaybackProgress(
    PlaybackProgressInfo(
        canSeek = true,
        itemId = item.id,
        mediaSourceId = source.id,
        audioStreamIndex = selection.audioStreamIndex,
        subtitleStreamIndex = selection.subtitleStreamIndex,
        isPaused = isPaused,
        isMuted = false,
        playSessionId = playSessionId,
        playMethod = playMethod,
        positionTicks = positionTicks,
        repeatMode = RepeatMode.REPEAT_NONE,
        playbackOrder = PlaybackOrder.DEFAULT,
    ),
)
