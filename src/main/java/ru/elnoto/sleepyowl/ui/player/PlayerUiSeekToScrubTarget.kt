package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState

// Seeks to the scrub target after a short wait, marking the skip span it lands in
// as seeked into, then clears the target a little later.
internal suspend fun seekToScrubTarget(ui: PlayerUiState, plan: SkipPlan?, session: PlaybackSession, playbackState: State<PlaybackUiState>) {
    val target = ui.scrubTarget ?: return // nothing to seek to
    // The target is read before the wait, so this call seeks to the value it had on entry.
    delay(600)
    plan?.spans
        ?.firstOrNull { target >= it.startMs && target < it.endMs }
        ?.let { ui.seekedInto = ui.seekedInto.plus(playbackState.value.itemId, it) } // mark the span as seeked into
    session.seekTo(target)
    // The target stays set for 1.2 s after the seek request, 1.8 s after entry, then is cleared.
    delay(1200)
    ui.scrubTarget = null
}
