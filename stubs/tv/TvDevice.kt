// Stand-in for the TV device itself (tests and the start): before the app is created in Robolectric's
// sandbox, the device gets its Android id, its decoders and a network on which UDP can reach loopback only.
package stubs.tv

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.provider.Settings
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class TvDevice : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        LoopbackOnlyUdp.install()
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID)
        decoders()
    }

    /**
     * The TV's decoders, as MediaCodecList lists them: hardware H.264 and HEVC up to 4K, and the
     * platform's software audio decoders (raw PCM, AAC, MP3). Only listed: nothing here is decoded
     * by them (the Jellyfin stand-in's files carry PCM audio, which ExoPlayer plays without a codec).
     */
    private fun decoders() {
        fun codec(name: String, mime: String, hardware: Boolean, format: MediaFormat, vararg profiles: Int) =
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setIsVendor(hardware)
                    .setIsSoftwareOnly(!hardware).setIsHardwareAccelerated(hardware)
                    .setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                            .setProfileLevels(profiles.map { CodecProfileLevel().apply { profile = it; level = 0x10000 } }.toTypedArray())
                            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                            .build(),
                    ).build(),
            )
        fun video(mime: String) = MediaFormat.createVideoFormat(mime, 3840, 2160)
        fun audio(mime: String) = MediaFormat.createAudioFormat(mime, 48_000, 8)
        codec("c2.tv.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, video(MediaFormat.MIMETYPE_VIDEO_AVC),
            CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        codec("c2.tv.hevc.decoder", MediaFormat.MIMETYPE_VIDEO_HEVC, true, video(MediaFormat.MIMETYPE_VIDEO_HEVC),
            CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCProfileMain10)
        codec("c2.android.raw.decoder", MediaFormat.MIMETYPE_AUDIO_RAW, false, audio(MediaFormat.MIMETYPE_AUDIO_RAW))
        codec("c2.android.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false, audio(MediaFormat.MIMETYPE_AUDIO_AAC))
        codec("c2.android.mp3.decoder", MediaFormat.MIMETYPE_AUDIO_MPEG, false, audio(MediaFormat.MIMETYPE_AUDIO_MPEG))
    }

    companion object {
        const val ANDROID_ID = "0a1b2c3d4e5f6071"
    }
}
