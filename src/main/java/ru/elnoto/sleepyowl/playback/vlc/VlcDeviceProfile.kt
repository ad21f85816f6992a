package ru.elnoto.sleepyowl.playback.vlc

import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.DlnaProfileType
import org.jellyfin.sdk.model.api.EncodingContext
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.deviceprofile.buildDeviceProfile

/**
 * Профиль устройства для VLC: прямое воспроизведение любого видео и аудио, транскод в HLS/ts.
 */
fun vlcDeviceProfile(): DeviceProfile = buildDeviceProfile {
    name = "SleepyOwl / VLC"
    // 400000000 bits per second (400 Mbit/s), applied to both the streaming and the static
    // limit.
    val bitrate = 400_000_000
    maxStreamingBitrate = bitrate
    maxStaticBitrate = bitrate
    // Only the media type is set, so no container or codec is named.
    directPlayProfile { type = DlnaProfileType.VIDEO }
    directPlayProfile { type = DlnaProfileType.AUDIO }
    transcodingProfile {
        type = DlnaProfileType.VIDEO
        context = EncodingContext.STREAMING
        protocol = MediaStreamProtocol.HLS
        container = "ts"
        videoCodec("h264", "hevc")
        audioCodec("aac", "ac3", "eac3", "mp3")
        minSegments = 1
    }
    // The embedded list also covers pgssub, dvdsub, dvbsub, mov_text and idx, which are absent
    // from the external list below.
    for (codec in listOf("srt", "subrip", "ass", "ssa", "pgssub", "dvdsub", "dvbsub", "mov_text", "vtt", "webvtt", "sub", "sup", "idx")) {
        subtitleProfile(codec, SubtitleDeliveryMethod.EMBED)
    }
    for (codec in listOf("srt", "subrip", "ass", "ssa", "vtt", "webvtt", "sub", "sup")) {
        subtitleProfile(codec, SubtitleDeliveryMethod.EXTERNAL)
    }
}
