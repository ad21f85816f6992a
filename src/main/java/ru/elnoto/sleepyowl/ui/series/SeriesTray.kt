package ru.elnoto.sleepyowl.ui.series

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.ui.details.toChoices
import ru.elnoto.sleepyowl.ui.player.PanelChips
import ru.elnoto.sleepyowl.ui.player.PanelCloseButton
import ru.elnoto.sleepyowl.ui.player.PanelList
import ru.elnoto.sleepyowl.ui.player.PanelNote
import ru.elnoto.sleepyowl.ui.player.PanelSection
import ru.elnoto.sleepyowl.ui.player.SidePanel
import ru.elnoto.sleepyowl.ui.player.SubtitleChoices
import ru.elnoto.sleepyowl.ui.player.SubtitlePreview
import ru.elnoto.sleepyowl.ui.theme.AppColors

/**
 * Track tray of the series page: the audio and subtitle tracks of the next-up episode, remembered
 * for the whole series, and the look of subtitles.
 */
@Composable
fun SeriesTray(
    episodeTitle: String,
    state: SeriesState,
    subtitleStyle: SubtitleStyle?,
    viewModel: SeriesViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // Focus enters on the selected audio track, or on the selected subtitle when there is no audio
    // list.
    val anchor = remember { FocusRequester() }
    val style = subtitleStyle ?: SubtitleStyle()
    SidePanel("ДОРОЖКИ · ${episodeTitle.uppercase()}", AppColors.Pink, "Назад — закрыть", anchor, modifier) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.audio.isNotEmpty()) {
                PanelSection("АУДИО") {
                    PanelList(toChoices(state.audio, state.selectedAudio), anchor) { choice ->
                        viewModel.selectAudio(state.audio.firstOrNull { it.key == choice.key }?.index)
                    }
                }
            }
            if (state.subtitles.isNotEmpty()) {
                PanelSection("СУБТИТРЫ") {
                    // "Выкл" carries a null index, which turns subtitles off.
                    PanelList(toChoices(state.subtitles, state.selectedSubtitle), anchor.takeIf { state.audio.isEmpty() }) { choice ->
                        viewModel.selectSubtitle(state.subtitles.firstOrNull { it.key == choice.key }?.index)
                    }
                }
            }
            SubtitlePreview(style, state.selectedSubtitle != null)
            // Each pick folds into the current style and is saved for every title.
            PanelSection("РАЗМЕР") {
                PanelChips(ArrayList(SubtitleChoices.sizes(style))) { viewModel.setSubtitleStyle(SubtitleChoices.apply(style, it)) }
            }
            PanelSection("ЦВЕТ") {
                PanelChips(ArrayList(SubtitleChoices.colors(style))) { viewModel.setSubtitleStyle(SubtitleChoices.apply(style, it)) }
            }
            PanelSection("ФОН") {
                PanelChips(ArrayList(SubtitleChoices.backgrounds(style))) { viewModel.setSubtitleStyle(SubtitleChoices.apply(style, it)) }
            }
            PanelNote("Выбор дорожек запоминается для всего сериала.")
            PanelCloseButton(onDismiss)
        }
    }
}
