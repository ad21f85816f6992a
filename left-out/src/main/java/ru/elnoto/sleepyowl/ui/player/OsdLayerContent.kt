/*
 * Captures every argument the OsdLayer composable needs so it can be run again later with a new
 * composer. invoke passes the stored state, player info, episode lists, media info, position and
 * callbacks through in declared order, then the composer and the result of updateChangedFlags on a
 * fixed constant.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState

class OsdLayerContent(
    val st: PlaybackUiState,
    val playerInfo: PlayerInfo?,
    val seasonEpisodes: SeasonEpisodes?,
    val mediaInfo: MediaInfo?,
    val playerState: PlayerUiState,
    val position: Long,
    val list: List<*>,
    val onTap: () -> Unit,
    val onSelect: Function1<Any, Unit>,
    val audio: Function1<Any, Unit>,
    val subtitle: Function1<Any, Unit>,
    val onInfo: () -> Unit,
    changed: Int,
) : (GapComposer, Int) -> Unit {
    override operator fun invoke(p1: GapComposer, p2: Int) {
        OsdLayer(
            st, playerInfo, seasonEpisodes, mediaInfo, playerState, position, list, onTap, onSelect, audio, subtitle,
            onInfo, p1, updateChangedFlags(24577),
        )
    }
}
