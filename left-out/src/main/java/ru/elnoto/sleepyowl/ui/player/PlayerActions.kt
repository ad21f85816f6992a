/*
 * Bundles three player actions behind one no-argument function, with classId picking the branch
 * and deciding how the four untyped captured values are cast. Branch 0 navigates from the playing
 * item, branch 1 skips a part and restores focus, and any other value starts a chosen episode. A
 * captured value of the wrong type makes its cast throw.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.runtime.MutableState
import java.util.UUID
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.PlaybackUiState

// classId selects which of the merged actions runs; the captured values depend on it.
class PlayerActions(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Byte,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val openEpisode = first as (UUID, UUID) -> Unit
                val openItem = second as (UUID) -> Unit
                val playbackState = third as MutableState<*>
                val infoState = fourth as MutableState<*>
                val episodeId: UUID? = (playbackState.value as PlaybackUiState).itemId
                val info = infoState.value as PlayerInfo?
                val seriesId: UUID? = info?.seriesId
                // Nothing happens when no item is playing; with a series id the episode route is
                // taken, otherwise the item is opened alone.
                if (episodeId != null) {
                    if (seriesId != null) {
                        openEpisode.invoke(seriesId, episodeId)
                    } else {
                        openItem.invoke(episodeId)
                    }
                }
            }
            1 -> {
                val item = first as Skippable?
                val st = second as PlayerUiState
                skipPart(
                    st,
                    third as UUID?,
                    fourth as PlaybackSession,
                    item,
                    false,
                )
                // After the skip, focus goes to the play/pause target while the OSD is shown and
                // to the root otherwise.
                st.focus(
                    if (st.osd) st.playPause else st.root,
                )
            }
            else -> {
                val st = first as PlayerUiState
                val model = second as PlayerViewModel
                val episode = third as NextEpisode
                // The OSD is hidden and focus reset to the root before the new episode starts.
                hideOsd(st, fourth as NextEpisode?)
                st.focus(st.root)
                model.playEpisode(episode.id)
            }
        }
    }
}
