/*
 * Lays out the subtitle panel: a preview, then sections for the track and for size, color and
 * background, then a note chosen by the selected track's codec. The track list is delegated to
 * PlayerScreenTracksListLambda, and the three appearance sections to PlayerAppearanceLambda with
 * indices 0, 1 and 2.
 */
package ru.elnoto.sleepyowl.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.SubtitleStyle
import ru.elnoto.sleepyowl.playback.core.PlaybackSession

// Панель оформления субтитров: дорожка, размер, цвет, фон
internal class PlayerScreenSubtitleLambda(
    private val info: MediaInfo?,
    private val style: SubtitleStyle,
    private val selection: StreamSelection,
    private val tracks: PlayerTracks,
    private val state: PlayerUiState,
    private val session: PlaybackSession,
    private val model: PlayerViewModel
) : @Composable (
    ColumnScope.() -> Unit
) {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Finds the selected subtitle among the media's subtitles by stream index. The result is
        // null when info is null or no index matches.
        val text = info?.subtitles?.firstOrNull {
            val indexTrack = selection.subtitleStreamIndex
            it.index == indexTrack
        }
        // Despite its name, zero is true when a matching track was found, and that flag is what
        // the preview receives.
        val zero = (text != null)
        SubtitlePreview(style, zero)
        PanelSection("ДОРОЖКА") {
            PlayerScreenTracksListLambda(tracks, selection, state, session).invoke(this)
        }
        PanelSection("РАЗМЕР") {
            val style2 = style
            val model2 = model
            PlayerAppearanceLambda(0, style2, model2).invoke(this)
        }
        PanelSection("ЦВЕТ") {
            val style3 = style
            val model3 = model
            PlayerAppearanceLambda(1, style3, model3).invoke(this)
        }
        PanelSection("ФОН") {
            val style4 = style
            val model4 = model
            PlayerAppearanceLambda(2, style4, model4).invoke(this)
        }

        // Подсказка зависит от формата выбранной дорожки
        val codec = text?.codec?.lowercase()
        // The codec is lowercased before matching, so ASS and ass take the same branch. The
        // graphic check runs first.
        when (codec) {
            in GRAPHIC_SUBTITLES ->
                PanelNote("Это графические субтитры (картинки): они показываются как есть, размер и цвет к ним не применяются.")

            "ass", "ssa" ->
                PanelNote("У субтитров ASS своё оформление из файла: размер и цвет здесь меняют только текстовые субтитры (SRT, VTT).")

            else ->
                PanelNote("Вид применяется к текстовым субтитрам (SRT, VTT) и запоминается на этом ТВ.")
        }
    }
}
