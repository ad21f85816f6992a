/*
 * Holds an immutable snapshot of what the playback screen shows. PlaybackSession keeps it in a
 * state flow and changes it through copy inside update, as switchToAutoEngine does for
 * manualEngine.
 */
package ru.elnoto.sleepyowl.playback.core

import java.util.UUID

import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.PlayMethod

import ru.elnoto.sleepyowl.playback.api.EngineState
import ru.elnoto.sleepyowl.playback.api.EngineStats
import ru.elnoto.sleepyowl.playback.api.StreamSelection

/**
 * A copy call replaces only the named fields and keeps the rest. The nullable fields, such as
 * engine, source, playMethod and error, may be absent and must be checked before use.
 */
data class PlaybackUiState(
    val title: String,
    val loading: Boolean,
    val engine: String?,
    val engineReason: String,
    val engineState: EngineState,
    val positionMs: Long,
    val durationMs: Long,
    val bufferedMs: Long,
    val itemId: UUID?,
    val seriesId: UUID?,
    val maxBitrate: Int?,
    val manualEngine: Boolean,
    val playMethod: PlayMethod?,
    /** Причины транскода (Jellyfin `TranscodeReasons`), или null. */
    val transcodeReasons: String?,
    val source: MediaSourceInfo?,
    val selection: StreamSelection,
    /** Движки с вердиктом для текущего файла. */
    val ranking: List<RankedEngine>,
    val stats: EngineStats,
    val history: List<String>,
    val error: String?,
)
