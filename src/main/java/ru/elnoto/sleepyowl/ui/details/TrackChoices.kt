package ru.elnoto.sleepyowl.ui.details

import java.util.UUID

import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.playback.core.PlaybackPreferences
import ru.elnoto.sleepyowl.playback.core.TrackPick
import ru.elnoto.sleepyowl.ui.player.PanelChoice

/** Track menus and their initial selection. */
internal object TrackChoices {

    /**
     * Keys carry a kind prefix so an audio and a subtitle track with the same index stay distinct.
     */
    fun audio(info: MediaInfo?): List<TrackOption> =
        (info?.audio ?: emptyList()).map { TrackOption("audio/${it.index}", it.index, MediaLabels.audioLabel(it), MediaLabels.audioDetail(it)) }

    /**
     * The "off" entry, with a null index, is offered only when the file has subtitles.
     */
    fun subtitles(info: MediaInfo?): List<TrackOption> = info?.subtitles?.takeIf { it.isNotEmpty() }?.let { subtitles ->
        listOf(TrackOption("sub/off", null, "Выкл", null)) +
            subtitles.map { TrackOption("sub/${it.index}", it.index, MediaLabels.subtitleLabel(it), MediaLabels.subtitleDetail(it)) }
    } ?: emptyList()

    /**
     * The tracks playback opens with: the choices remembered for this title,
     * and the file's defaults where nothing is remembered.
     */
    suspend fun initial(preferences: PlaybackPreferences, id: UUID, info: MediaInfo): Pair<Int?, Int?> {
        val remembered = remembered(preferences, id, info)
        // Audio falls back to the file default, then to the first track. When choices are
        // remembered, their subtitle is used as is, even when null for "off".
        return (remembered?.first ?: info.defaultAudioIndex ?: info.audio.firstOrNull()?.index) to
            if (remembered != null) remembered.second else info.defaultSubtitleIndex
    }

    /**
     * Choices remembered for this title, matched against the tracks of this
     * file. A remembered subtitle the file lacks falls back to the file's
     * default; "off" stays off. Null when nothing is remembered.
     */
    suspend fun remembered(preferences: PlaybackPreferences, id: UUID, info: MediaInfo): Pair<Int?, Int?>? {
        val remembered = preferences.tracks(id) ?: return null
        // Tracks are compared by language, name and codec. No match gives null here, and initial
        // then uses the file default.
        val audio = remembered.audio?.bestOf(info.audio) { TrackPick(it.language, it.name, it.codec) }?.index
        val subtitle = when {
            // "Off" wins over any remembered subtitle.
            remembered.subtitleOff -> null
            else -> remembered.subtitle?.bestOf(info.subtitles) { TrackPick(it.language, it.name, it.codec) }?.index
                ?: info.defaultSubtitleIndex
        }
        return audio to subtitle
    }
}

/** Panel rows of a track menu; the entry whose index equals [selected] is the selected one. */
fun toChoices(options: List<TrackOption>, selected: Int?): List<PanelChoice> =
    options.map { PanelChoice(it.key, it.label, it.detail, it.index == selected, null) }
