/*
 * Decides whether the ExoPlayer engine can play a Jellyfin media source, and tells the server what
 * the engine can play directly. evaluate checks the container, video codec, dynamic range,
 * interlacing, the selected audio track and the selected subtitle track, collecting blocking
 * reasons, losses and notes, and then turns them into a Verdict. deviceProfile builds the codec
 * and range lists from the same DeviceCapabilities and packs them into a Jellyfin DeviceProfile
 * with an HLS H.264/AAC fallback. create makes the engine and sets its Dolby Vision decoder switch
 * from the display's HDR types. CONTAINERS feeds both evaluate and the direct-play profile, so
 * editing it changes both.
 */
package ru.elnoto.sleepyowl.playback.exo

import android.content.Context
import android.media.MediaCodecInfo.CodecProfileLevel
import android.view.Display.HdrCapabilities
import org.jellyfin.sdk.model.api.CodecType
import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.DlnaProfileType
import org.jellyfin.sdk.model.api.EncodingContext
import org.jellyfin.sdk.model.api.MediaSourceInfo
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.ProfileConditionValue
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.api.VideoRangeType
import org.jellyfin.sdk.model.deviceprofile.buildDeviceProfile
import ru.elnoto.sleepyowl.playback.api.Codecs
import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities
import ru.elnoto.sleepyowl.playback.api.EngineId
import ru.elnoto.sleepyowl.playback.api.EngineProvider
import ru.elnoto.sleepyowl.playback.api.Loss
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine
import ru.elnoto.sleepyowl.playback.api.StreamSelection
import ru.elnoto.sleepyowl.playback.api.Verdict
import ru.elnoto.sleepyowl.playback.api.passthroughEncoding
import ru.elnoto.sleepyowl.playback.api.stream
import ru.elnoto.sleepyowl.playback.api.videoStream

/**
 * Движок ExoPlayer — основной. Вердикт строится по возможностям устройства
 * (декодеры, passthrough, HDR-форматы экрана).
 */
class ExoEngineProvider(
    private val context: Context,
) : EngineProvider {
    override val id = EngineId("exo")
    override val displayName = "ExoPlayer"
    override val priority = 0

    /**
     * Each call returns a new engine, and only its Dolby Vision switch depends on capabilities.
     * The same display test also gates plain DOVI in evaluate and deviceProfile.
     */
    override fun create(capabilities: DeviceCapabilities): PlaybackEngine {
        val engine = ExoEngine(context)
        // DV-декодер включаем, только если экран принимает Dolby Vision
        engine.useDolbyVisionDecoder = HdrCapabilities.HDR_TYPE_DOLBY_VISION in capabilities.displayHdrTypes
        return engine
    }

    override fun evaluate(
        info: MediaSourceInfo,
        selection: StreamSelection,
        capabilities: DeviceCapabilities,
    ): Verdict {
        // Any entry in reasons makes the verdict No. losses is a set, so a Loss added twice counts
        // once. notes are only returned with Direct or Degraded.
        val reasons = mutableListOf<String>()
        val losses = mutableSetOf<Loss>()
        val notes = mutableListOf<String>()

        // Контейнер может прийти списком через запятую
        val containers =
            info.container
                .orEmpty()
                .lowercase()
                .split(',')
                .map { it.trim() }
        // One matching entry is enough: "MOV,MP4" becomes ["mov","mp4"] and passes. A null
        // container matches nothing and is rejected.
        if (containers.none { it in CONTAINERS }) reasons += "контейнер ${info.container}"

        // Without a video stream every video check is skipped, so the source is judged on
        // container, audio and subtitles alone.
        val video = info.videoStream
        if (video != null) {
            val videoMime = Codecs.videoMime(video.codec)
            // The first matching branch wins. H.264 is checked for High10 before the generic size
            // check, so 10-bit H.264 without High10 hardware is rejected even if a software AVC
            // decoder exists. A null bitDepth counts as 8.
            when {
                videoMime == null -> reasons += "видеокодек ${video.codec}"
                // H.264 выше 8 бит требует аппаратного High10-профиля
                video.codec.equals("h264", true) &&
                    (video.bitDepth ?: 8) > 8 &&
                    !capabilities.hasHardwareProfile(CodecProfileLevel.AVCProfileHigh10, videoMime) ->
                    reasons += "H.264 10-bit без аппаратного декодера"

                !capabilities.hasHardwareVideo(videoMime, video.width, video.height) -> {
                    // This looks for any decoder listed for the MIME, without the frame size.
                    // Because the hardware check has already failed, a match here means playback
                    // goes ahead with software decoding.
                    val hasSoftware = capabilities.videoDecoders.any { it.mime.equals(videoMime, ignoreCase = true) }
                    if (hasSoftware) {
                        // программный декодер есть — играем, но с потерей
                        losses += Loss.SOFTWARE_DECODE_HEAVY
                    } else {
                        reasons += "нет декодера ${video.codec} ${video.width}x${video.height}"
                    }
                }
            }

            val videoRangeType = video.videoRangeType
            val dvProfile = video.dvProfile
            // A null dvProfile, or a profile outside 0..10, gives a null constant, so dvDecodable
            // is false whatever the hardware can do.
            val dvCodecProfile = dvProfileConstant(dvProfile)
            // DV-слой декодируется, только если аппаратный декодер знает этот профиль и экран принимает DV
            val dvDecodable =
                dvCodecProfile != null &&
                    capabilities.hasHardwareProfile(dvCodecProfile, "video/dolby-vision") &&
                    HdrCapabilities.HDR_TYPE_DOLBY_VISION in capabilities.displayHdrTypes
            // Range checks run even when the codec was already rejected, so reasons can hold
            // several entries. DOVI and enhancement-layer types have no fallback and block. Types
            // with a compatible base layer degrade, and plain HDR only checks the display.
            when (videoRangeType) {
                VideoRangeType.DOVI ->
                    if (!dvDecodable) {
                        reasons += "Dolby Vision P$dvProfile без DV-декодера"
                    }

                VideoRangeType.DOVI_WITH_EL,
                VideoRangeType.DOVI_WITH_ELHDR10_PLUS,
                ->
                    if (!dvDecodable) {
                        reasons += "Dolby Vision P7 без DV-декодера (media3 не откатывается на HEVC)"
                    }

                // без DV-декодера играет базовый слой
                VideoRangeType.DOVI_WITH_HDR10,
                VideoRangeType.DOVI_WITH_HLG,
                VideoRangeType.DOVI_WITH_SDR,
                ->
                    if (!dvDecodable) {
                        losses += Loss.DV_TO_BASE_LAYER
                        // An HDR10 base layer is checked against HDR10 and an HLG base against
                        // HLG; an SDR base has no HDR to lose. Example: DOVI_WITH_HLG on an
                        // HDR10-only screen without a DV decoder gets both DV_TO_BASE_LAYER and
                        // HDR_LOST.
                        if (videoRangeType != VideoRangeType.DOVI_WITH_SDR) {
                            evaluateRange(
                                capabilities,
                                losses,
                                if (videoRangeType != VideoRangeType.DOVI_WITH_HLG) {
                                    HdrCapabilities.HDR_TYPE_HDR10
                                } else {
                                    HdrCapabilities.HDR_TYPE_HLG
                                },
                            )
                        }
                    }

                VideoRangeType.DOVI_WITH_HDR10_PLUS -> {
                    if (!dvDecodable) {
                        losses += Loss.DV_TO_BASE_LAYER
                    }
                    // The note is added whether or not DV is decodable, and it never blocks
                    // playback.
                    notes += toneMapBugNote
                }

                // HDR10+ is only checked against the HDR10 display type.
                VideoRangeType.HDR10, VideoRangeType.HDR10_PLUS ->
                    evaluateRange(capabilities, losses, HdrCapabilities.HDR_TYPE_HDR10)

                VideoRangeType.HLG -> evaluateRange(capabilities, losses, HdrCapabilities.HDR_TYPE_HLG)

                else -> Unit
            }
            // Interlaced video always records NO_DEINTERLACE. Of the program-stream names, only
            // "mpeg" is also in CONTAINERS.
            if (video.isInterlaced) {
                losses += Loss.NO_DEINTERLACE
                if (containers.any { it in PROGRAM_STREAM }) losses += Loss.DVD_COMBING
            }
        }

        // If the selected index finds no stream, the audio checks are skipped.
        val audio = info.stream(selection.audioStreamIndex)
        if (audio != null) {
            val audioMime = Codecs.audioMime(audio.codec)
            val passthrough = passthroughEncoding(audio.codec, audio.profile)
            // Passthrough comes first, so a bitstream the output accepts is never decoded locally.
            // Example: AC-3 with AC-3 passthrough gets the note "ac3: passthrough" even when a
            // decoder exists. Next come the platform decoder and then the FFmpeg extension;
            // anything else blocks.
            when {
                // битстрим уходит как есть — декодировать не нужно
                passthrough != null && passthrough in capabilities.passthroughEncodings ->
                    notes += "${audio.codec}: passthrough"

                // Platform decoding adds no note, so a plain Direct verdict carries no audio note.
                audioMime != null && capabilities.hasAudioDecoder(audioMime) -> Unit

                audioMime != null && audioMime.ffmpegDecodes() -> notes += "${audio.codec}: ffmpeg"

                else -> reasons += "аудио ${audio.codec}"
            }
        }

        val subtitle = info.stream(selection.subtitleStreamIndex)
        if (subtitle != null) {
            // Only image-based formats delivered as external files block playback; embedded ones
            // and all text formats pass. A null codec goes to the else branch.
            when (subtitle.codec?.lowercase()) {
                // внешние растровые субтитры не поддерживаются
                "pgssub", "dvdsub", "dvbsub" ->
                    if (subtitle.isExternal) reasons += "внешние ${subtitle.codec}"
                else -> Unit
            }
        }

        // Reasons take precedence over losses, so a source with both gets No, and its losses and
        // notes are dropped.
        return when {
            reasons.isNotEmpty() -> Verdict.No(reasons)
            losses.isNotEmpty() -> Verdict.Degraded(losses, notes)
            else -> Verdict.Direct(notes)
        }
    }

    /**
     * This mirrors evaluate more coarsely: it checks whether a decoder exists for each MIME, but
     * not frame size or hardware. The server then picks direct play or a transcode from this
     * profile.
     */
    override fun deviceProfile(capabilities: DeviceCapabilities): DeviceProfile {
        val videoCodecs =
            VIDEO_CODECS.filter { codec ->
                val mime = Codecs.videoMime(codec)
                // A video codec is offered if any decoder, hardware or software, is listed for its
                // MIME.
                mime != null && capabilities.videoDecoders.any { it.mime.equals(mime, ignoreCase = true) }
            }
        // аудио: свой декодер, ffmpeg или passthrough
        val audioCodecs =
            AUDIO_CODECS.filter { codec ->
                val mime = Codecs.audioMime(codec)
                // An audio codec is offered if it is decoded locally; otherwise it is offered if
                // its passthrough encoding, looked up without a stream profile, is accepted by the
                // output.
                if (mime != null && (capabilities.hasAudioDecoder(mime) || mime.ffmpegDecodes())) {
                    true
                } else {
                    val encoding = passthroughEncoding(codec, null)
                    encoding != null && encoding in capabilities.passthroughEncodings
                }
            }

        // Dolby Vision — только с аппаратным DV-декодером и экраном, принимающим DV
        val dolbyVision =
            capabilities.hardwareVideoDecoders("video/dolby-vision").isNotEmpty() &&
                HdrCapabilities.HDR_TYPE_DOLBY_VISION in capabilities.displayHdrTypes
        // профиль 7 (enhancement layer)
        val dolbyVisionEl =
            capabilities.hasHardwareProfile(CodecProfileLevel.DolbyVisionProfileDvheDtb, "video/dolby-vision")
        // Base-layer DV types and plain HDR are always allowed, because evaluate only degrades
        // them. DOVI is listed only with a hardware DV decoder and a DV display, and the EL types
        // also need profile-7 support. Otherwise the server transcodes them. The list is mapped to
        // serial names because the condition compares strings.
        val rangeTypes =
            buildList {
                add(VideoRangeType.SDR)
                add(VideoRangeType.HDR10)
                add(VideoRangeType.HDR10_PLUS)
                add(VideoRangeType.HLG)
                add(VideoRangeType.DOVI_WITH_HDR10)
                add(VideoRangeType.DOVI_WITH_HLG)
                add(VideoRangeType.DOVI_WITH_SDR)
                add(VideoRangeType.DOVI_WITH_HDR10_PLUS)
                if (dolbyVision) add(VideoRangeType.DOVI)
                if (dolbyVision && dolbyVisionEl) {
                    add(VideoRangeType.DOVI_WITH_EL)
                    add(VideoRangeType.DOVI_WITH_ELHDR10_PLUS)
                }
            }.map { it.serialName }
        val avcHigh10 = capabilities.hasHardwareProfile(CodecProfileLevel.AVCProfileHigh10, "video/avc")

        return buildDeviceProfile {
            name = "SleepyOwl / ExoPlayer"
            maxStreamingBitrate = 400_000_000
            maxStaticBitrate = 400_000_000
            directPlayProfile {
                type = DlnaProfileType.VIDEO
                container(*CONTAINERS.toTypedArray())
                videoCodec(*videoCodecs.toTypedArray())
                audioCodec(*audioCodecs.toTypedArray())
            }
            // без аппаратного High10 H.264 выше 8 бит уходит в транскод
            if (!avcHigh10) {
                codecProfile {
                    type = CodecType.VIDEO
                    codec = "h264"
                    conditions {
                        ProfileConditionValue.VIDEO_BIT_DEPTH lowerThanOrEquals 8
                    }
                }
            }
            // The range condition is only attached to these three codecs; H.264 and the rest get
            // no range restriction from this profile.
            for (codecName in listOf("hevc", "av1", "vp9")) {
                codecProfile {
                    type = CodecType.VIDEO
                    codec = codecName
                    conditions {
                        ProfileConditionValue.VIDEO_RANGE_TYPE inCollection rangeTypes
                    }
                }
            }
            // When direct play is refused, the server streams HLS in a TS container with H.264
            // video and AAC audio.
            transcodingProfile {
                type = DlnaProfileType.VIDEO
                context = EncodingContext.STREAMING
                container = "ts"
                protocol = MediaStreamProtocol.HLS
                videoCodec("h264")
                audioCodec("aac")
            }
            // Image formats are allowed when embedded, which matches evaluate, since it only
            // rejects them as external files.
            for (format in listOf(
                "srt",
                "subrip",
                "ass",
                "ssa",
                "pgssub",
                "dvdsub",
                "dvbsub",
                "mov_text",
                "vtt",
                "webvtt",
            )) {
                subtitleProfile(format, SubtitleDeliveryMethod.EMBED)
            }
            // The external list leaves out the image formats and adds ttml.
            for (format in listOf("srt", "subrip", "ass", "ssa", "vtt", "webvtt", "ttml")) {
                subtitleProfile(format, SubtitleDeliveryMethod.EXTERNAL)
            }
        }
    }

    /**
     * Adds HDR_LOST when the display lacks the given HDR type. The set ignores a repeat from a
     * second call.
     */
    private fun evaluateRange(
        capabilities: DeviceCapabilities,
        losses: MutableSet<Loss>,
        hdrType: Int,
    ) {
        if (hdrType !in capabilities.displayHdrTypes) losses += Loss.HDR_LOST
    }

    /** MediaCodec profile constant of a Dolby Vision profile number, or null for an unknown one. */
    private fun dvProfileConstant(profile: Int?): Int? = when (profile) {
        0 -> CodecProfileLevel.DolbyVisionProfileDvavPer
        1 -> CodecProfileLevel.DolbyVisionProfileDvavPen
        2 -> CodecProfileLevel.DolbyVisionProfileDvheDer
        3 -> CodecProfileLevel.DolbyVisionProfileDvheDen
        4 -> CodecProfileLevel.DolbyVisionProfileDvheDtr
        5 -> CodecProfileLevel.DolbyVisionProfileDvheStn
        6 -> CodecProfileLevel.DolbyVisionProfileDvheDth
        7 -> CodecProfileLevel.DolbyVisionProfileDvheDtb
        8 -> CodecProfileLevel.DolbyVisionProfileDvheSt
        9 -> CodecProfileLevel.DolbyVisionProfileDvavSe
        10 -> CodecProfileLevel.DolbyVisionProfileDvav110
        else -> null
    }

    /** Whether the FFmpeg decoder extension, when it is bundled, decodes this audio MIME type. */
    private fun String.ffmpegDecodes(): Boolean = runCatching {
        // The extension is looked up by reflection and its static supportsFormat is called with
        // the MIME. A missing class or any thrown error yields false, so without the extension the
        // FFmpeg branches never apply.
        Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
            .getMethod("supportsFormat", String::class.java)
            .invoke(null, this) as Boolean
    }.getOrDefault(false)

    companion object {
        // VIDEO_CODECS and AUDIO_CODECS only filter the device profile; evaluate maps codecs
        // through Codecs and does not consult these lists.
        val VIDEO_CODECS = listOf("h264", "hevc", "vp8", "vp9", "av1", "mpeg2video", "mpeg4")
        val AUDIO_CODECS =
            listOf(
                "aac",
                "mp3",
                "mp2",
                "ac3",
                "eac3",
                "truehd",
                "dts",
                "flac",
                "opus",
                "vorbis",
                "alac",
                "pcm_s16le",
                "pcm_s24le",
            )
        val CONTAINERS =
            listOf("mkv", "webm", "mp4", "m4v", "mov", "ts", "mpegts", "avi", "mpeg", "ogg", "flv", "3gp")
        // This set is only used to add DVD_COMBING to interlaced sources.
        val PROGRAM_STREAM = setOf("mpeg", "mpg", "vob", "mpegps")

        // This note is added to every DOVI_WITH_HDR10_PLUS verdict that is not rejected for
        // another reason.
        private const val toneMapBugNote =
            "DV+HDR10+: известный баг media3 на MediaTek (#1895)"
    }
}
