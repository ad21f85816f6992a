package ru.elnoto.sleepyowl.ui.details

import java.util.Locale

import ru.elnoto.sleepyowl.core.data.model.AudioTrack
import ru.elnoto.sleepyowl.core.data.model.MediaInfo
import ru.elnoto.sleepyowl.core.data.model.SubtitleTrack
import ru.elnoto.sleepyowl.core.data.model.VideoRange

/**
 * Human-readable labels for media attributes: track captions, badges,
 * languages and codecs.
 */
internal object MediaLabels {

    /**
     * Display names for unlisted codes are looked up in Russian, matching the other Russian
     * captions here.
     */
    private val russian: Locale = Locale.forLanguageTag("ru")

    /** Native names for common ISO 639-2 language codes. */
    private val languages = mapOf(
        "rus" to "Русский",
        "eng" to "English",
        "ukr" to "Українська",
        "jpn" to "日本語",
        "kor" to "한국어",
        "chi" to "中文",
        "zho" to "中文",
        "fre" to "Français",
        "fra" to "Français",
        "ger" to "Deutsch",
        "deu" to "Deutsch",
        "spa" to "Español",
        "ita" to "Italiano",
        "por" to "Português",
        "pol" to "Polski",
        "tur" to "Türkçe",
    )

    /** A language name for display; null when the tag is missing, blank or "und". */
    fun language(tag: String?): String? {
        // Lowercasing with Locale.ROOT keeps the lookup independent of the device locale, so "ENG"
        // finds "eng" even under a Turkish locale.
        val code = tag?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() && it != "und" } ?: return null
        languages[code]?.let { return it }
        // An unknown code yields an empty display name or the code itself; both fall back to the
        // raw code below.
        val name = Locale.forLanguageTag(code).getDisplayLanguage(russian)
        // Display names come back lowercased; capitalize the first letter.
        val capitalized = name?.takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
            ?.replaceFirstChar { it.titlecase(russian) }
        return capitalized ?: code
    }

    /** Audio track caption: language and name, or the title when neither is known. */
    fun audioLabel(track: AudioTrack): String =
        listOfNotNull(language(track.language), track.name)
            .joinToString(" · ")
            .ifEmpty { track.title }

    /** Subtitle caption: language and name, or the title when neither is known. */
    fun subtitleLabel(track: SubtitleTrack): String =
        listOfNotNull(language(track.language), track.name ?: if (track.forced) "надписи" else null)
            .joinToString(" · ")
            .ifEmpty { track.title }

    /** Subtitle format name: "PGS", "SRT". */
    fun subtitleDetail(track: SubtitleTrack): String? = when (val name = track.codec?.lowercase(Locale.ROOT)) {
        // A missing codec gives no detail; an unlisted codec is shown uppercased as given.
        null -> null
        "hdmv_pgs_subtitle", "pgssub" -> "PGS"
        "dvd_subtitle", "dvdsub", "vobsub" -> "VOBSUB"
        "subrip", "srt" -> "SRT"
        "ass", "ssa" -> "ASS"
        "webvtt", "vtt" -> "VTT"
        "mov_text" -> "TX3G"
        else -> name.uppercase(Locale.ROOT)
    }

    /** Audio format: codec, Atmos and channel layout, e.g. "TrueHD Atmos 7.1". */
    fun audioDetail(track: AudioTrack): String? {
        val profile = track.profile
        val codec = track.codec?.let { raw ->
            when (raw.lowercase(Locale.ROOT)) {
                // DTS variants are told apart by the profile.
                "dts" -> when {
                    profile == null -> "DTS"
                    // Order matters: a profile such as "DTS-HD MA" also contains "HD", so "MA"
                    // must be tested before the plain HD check.
                    profile.contains("DTS:X") -> "DTS:X"
                    profile.contains("MA") -> "DTS-HD MA"
                    profile.contains("HRA") || profile.contains("HD") -> "DTS-HD"
                    else -> "DTS"
                }
                "eac3" -> "E-AC3"
                "ac3" -> "AC3"
                "truehd" -> "TrueHD"
                "aac" -> "AAC"
                "mp3" -> "MP3"
                "flac" -> "FLAC"
                "opus" -> "Opus"
                "pcm_s16le", "pcm_s24le", "pcm_bluray" -> "PCM"
                else -> raw.uppercase(Locale.ROOT)
            }
        }
        val atmos = "Atmos".takeIf { track.atmos }
        // A channel count of 0 is treated as unknown. Counts without a named layout show as e.g.
        // "3ch".
        val layout = track.channels?.takeIf { it != 0 }?.let {
            when (it) {
                8 -> "7.1"
                6 -> "5.1"
                2 -> "2.0"
                1 -> "1.0"
                else -> "${it}ch"
            }
        }
        // Null instead of an empty string when codec, Atmos and layout are all unknown.
        return listOfNotNull(codec, atmos, layout).joinToString(" ").ifEmpty { null }
    }

    /** Container badges for one media file: resolution, HDR, audio layout. */
    fun badges(info: MediaInfo?): List<String> {
        if (info == null) return emptyList()
        val width = info.video?.width ?: 0
        val height = info.video?.height ?: 0
        val out = buildList {
            // Either dimension decides the class, so cropped frames
            // (3840x1600) still count as 4K.
            when {
                // Classes are tested from the highest down. 1920x800 is 1080p by width alone, and
                // a missing video size (0x0) gets no resolution badge.
                width >= 3200 || height >= 2000 -> add("4K")
                width >= 1800 || height >= 1000 -> add("1080p")
                width >= 1200 || height >= 700 -> add("720p")
                else -> {}
            }
            range(info.video?.range)?.let { add(it) }
            when {
                // Only one audio badge is added. Atmos outranks channel counts, and 7.1 is tested
                // before 5.1 because 8 channels also pass the ">= 6" test.
                info.audio.any { it.atmos } -> add("Atmos")
                info.audio.any { (it.channels ?: 0) >= 8 } -> add("7.1")
                info.audio.any { (it.channels ?: 0) >= 6 } -> add("5.1")
                else -> {}
            }
        }
        return out
    }

    /** A colour range label, or null for SDR. */
    fun range(range: VideoRange?): String? = when (range) {
        VideoRange.DolbyVision -> "DV"
        VideoRange.HDR10Plus -> "HDR10+"
        VideoRange.HDR10 -> "HDR10"
        VideoRange.HLG -> "HLG"
        // An unrecognised range gets no label, like SDR.
        VideoRange.SDR, VideoRange.Other, null -> null
    }

    /** Short display name for a video codec. */
    fun videoCodec(codec: String?): String? = codec?.lowercase(Locale.ROOT)?.let { name ->
        when (name) {
            "avc", "h264" -> "H.264"
            "hevc", "h265" -> "HEVC"
            "mpeg4" -> "MPEG-4"
            "mpeg2video" -> "MPEG-2"
            "vc1" -> "VC-1"
            else -> codec.uppercase(Locale.ROOT)
        }
    }

    /** Runtime in hours and minutes: "2 ч 1 мин", "47 мин". */
    fun runtime(ms: Long?): String? {
        // Milliseconds are truncated to whole minutes, so anything under a minute gives null.
        // 7_260_000 ms is 121 minutes, shown as "2 ч 1 мин".
        val minutes = ((ms ?: return null) / 60_000).toInt().takeIf { it > 0 } ?: return null
        return if (minutes >= 60) "${minutes / 60} ч ${minutes % 60} мин" else "$minutes мин"
    }
}
