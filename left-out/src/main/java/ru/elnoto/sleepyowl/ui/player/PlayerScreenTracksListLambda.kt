/*
 * Shows the subtitle track list that toChoices builds from the player's subtitle tracks and the
 * current stream index. Focus starts at the UI state's panelInitial id, and a chosen id becomes a
 * subtitle selection on the session.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.core.PlaybackSession

// Список дорожек субтитров
internal class PlayerScreenTracksListLambda(
    private val tracks: PlayerTracks,
    private val selection: StreamSelection,
    private val state: PlayerUiState,
    private val session: PlaybackSession
) : @Composable (
    ColumnScope.() -> Unit
) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        val choices = toChoices(tracks.subtitles, selection.subtitleStreamIndex)
        val panelInitial = state.panelInitial

        val handleTrackSelect = remember(session, tracks) {
            fun(
                id: String
            ) {
                // sub/off clears the subtitle. Any other sub/ id is parsed as a number, so sub/3
                // selects stream 3. A non-numeric suffix or an id without the prefix does nothing.
                when {
                    id == "sub/off" -> session.selectSubtitle(null)
                    id.startsWith("sub/") -> id.removePrefix("sub/").toIntOrNull()
                        ?.let { session.selectSubtitle(it) }

                    else -> {}
                }
            }
        }

        PanelList(
            choices = choices,
            initialFocusId = panelInitial,
            onSelect = handleTrackSelect
        )
    }
}
