/*
 * Holds every argument PanelLayer needs and, when invoked as a parameterless composable, calls
 * PanelLayer with them in the same order.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState

// Повторный вызов PanelLayer при рекомпозиции
internal class PlayerScreenPanelLayerLambda(
    private val panel: PlayerPanel,
    private val state: PlaybackUiState,
    private val info: PlayerInfo,
    private val mediaInfo: MediaInfo,
    private val tracks: PlayerTracks,
    private val style: SubtitleStyle,
    private val session: PlaybackSession,
    private val model: PlayerViewModel,
    private val uiState: PlayerUiState,
    private val callback: () -> Unit,
    private val modifier: androidx.compose.ui.Modifier
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The captured values are fixed when the instance is built, so invoking the same instance
        // again passes the same panel, state and callback. Different values need a new instance.
        PanelLayer(
            panel,
            state,
            info,
            mediaInfo,
            tracks,
            style,
            session,
            model,
            uiState,
            callback,
            modifier
        )
    }
}
