/*
 * Maps one argument to a result chosen by caseId. The branches form four groups: property
 * selectors on server info, items, streams and models; string formatters; builder blocks that fill
 * in a Jellyfin device profile; and DrawScope blocks that draw hairline rectangles. The builder
 * branches nest. Case 15 adds profiles configured by new instances set to cases 12, 13 and 14, and
 * case 7 attaches the condition from case 9. Instances differ only in caseId.
 */
package ru.elnoto.sleepyowl.ui

import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.media3.common.Tracks
import java.util.Locale
import kotlin.ResultKt
import kotlin.text.StringsKt
import okio.Utf8
import org.jellyfin.sdk.discovery.RecommendedServerInfo
import org.jellyfin.sdk.model.api.BaseItemDto
import org.jellyfin.sdk.model.api.CodecType
import org.jellyfin.sdk.model.api.DlnaProfileType
import org.jellyfin.sdk.model.api.EncodingContext
import org.jellyfin.sdk.model.api.MediaStream
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.ProfileConditionValue
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.deviceprofile.CodecProfileBuilder
import org.jellyfin.sdk.model.deviceprofile.DeviceProfileBuilder
import org.jellyfin.sdk.model.deviceprofile.DirectPlayProfileBuilder
import org.jellyfin.sdk.model.deviceprofile.ProfileConditionsBuilder
import org.jellyfin.sdk.model.deviceprofile.TranscodingProfileBuilder
import org.videolan.libvlc.MediaPlayer
import ru.elnoto.sleepyowl.playback.core.PlaybackSession
import ru.elnoto.sleepyowl.playback.core.RankedEngine
import ru.elnoto.sleepyowl.ui.components.PosterModel
import ru.elnoto.sleepyowl.ui.details.DetailsModel
import ru.elnoto.sleepyowl.ui.player.EpisodeModel
import ru.elnoto.sleepyowl.ui.player.PanelColors

/**
 * Shared one-argument callback; [caseId] selects the call site it stands for.
 */
class BrowseScreensKtExternalSyntheticLambda2(
  val caseId: Byte
) : Function1<Any?, Any?> {

  constructor(session: PlaybackSession, caseId: Byte) : this(caseId)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?): Any? {
    // Cases 18, 19, 21 and 28 ignore p1 and return Unit. Any caseId above 28 or below 0 draws the
    // vertical line.
    when (this.caseId.toInt()) {
      0 -> {
        return (p1 as BaseItemDto).id
      }
      1 -> {
        // Returns the enum's position, not the enum value itself.
        return (p1 as RecommendedServerInfo).score.ordinal
      }
      2 -> {
        return (p1 as RecommendedServerInfo).responseTime
      }
      3 -> {
        // Cases 3 and 4 do the same thing: they hand the stream to PlaybackSession.pick.
        return PlaybackSession.pick(p1 as MediaStream)
      }
      4 -> {
        return PlaybackSession.pick(p1 as MediaStream)
      }
      5 -> {
        val engine = p1 as RankedEngine
        // Produces text such as id=description, with the provider id on the left and the described
        // verdict on the right.
        return "${engine.provider.getId_IhMnvDI()}=${Utf8.describe(engine.verdict)}"
      }
      6 -> {
        // Reads only the first track, so the group must hold at least one track. A null format id
        // becomes the text null.
        return (p1 as Tracks.Group).getTrackFormat(0).id.toString()
      }
      7 -> {
        val codecProfileBuilder = p1 as CodecProfileBuilder
        codecProfileBuilder.type = CodecType.VIDEO
        codecProfileBuilder.codec = "h264"
        // Limits the h264 codec profile to the condition built by case 9: video bit depth of 8 or
        // lower.
        codecProfileBuilder.conditions(
          BrowseScreensKtExternalSyntheticLambda2(9) as (ProfileConditionsBuilder) -> Unit
        )
        return Unit
      }
      8 -> {
        val transcodingProfileBuilder = p1 as TranscodingProfileBuilder
        transcodingProfileBuilder.type = DlnaProfileType.VIDEO
        transcodingProfileBuilder.context = EncodingContext.STREAMING
        transcodingProfileBuilder.protocol = MediaStreamProtocol.HLS
        transcodingProfileBuilder.container = "mp4"
        // HEVC is listed before H.264 in this mp4 profile. Case 14 lists them in the opposite
        // order and also allows mp3 audio.
        transcodingProfileBuilder.videoCodec("hevc", "h264")
        transcodingProfileBuilder.audioCodec("aac", "ac3", "eac3")
        transcodingProfileBuilder.minSegments = 1
        transcodingProfileBuilder.breakOnNonKeyFrames = false
        return Unit
      }
      9 -> {
        val profileConditionsBuilder = p1 as ProfileConditionsBuilder
        profileConditionsBuilder.lowerThanOrEquals(
          ProfileConditionValue.VIDEO_BIT_DEPTH,
          8
        )
        return Unit
      }
      10 -> {
        // The Java formatter prints a negative byte as its unsigned value, so -1 gives ff and 10
        // gives 0a.
        return String.format("%02x", p1 as Byte)
      }
      11 -> {
        val description = p1 as MediaPlayer.TrackDescription
        return "${description.id} ${description.name}"
      }
      12 -> {
        (p1 as DirectPlayProfileBuilder).type = DlnaProfileType.VIDEO
        return Unit
      }
      13 -> {
        (p1 as DirectPlayProfileBuilder).type = DlnaProfileType.AUDIO
        return Unit
      }
      14 -> {
        val transcodingProfileBuilder2 = p1 as TranscodingProfileBuilder
        transcodingProfileBuilder2.type = DlnaProfileType.VIDEO
        transcodingProfileBuilder2.context = EncodingContext.STREAMING
        transcodingProfileBuilder2.protocol = MediaStreamProtocol.HLS
        transcodingProfileBuilder2.container = "ts"
        transcodingProfileBuilder2.videoCodec("h264", "hevc")
        transcodingProfileBuilder2.audioCodec("aac", "ac3", "eac3", "mp3")
        transcodingProfileBuilder2.minSegments = 1
        return Unit
      }
      15 -> {
        val deviceProfileBuilder = p1 as DeviceProfileBuilder
        deviceProfileBuilder.name = "SleepyOwl / VLC"
        // The same limit is used for both the streaming and the static maximum bitrate.
        val bitrate: Int = 400000000
        deviceProfileBuilder.maxStreamingBitrate = bitrate
        deviceProfileBuilder.maxStaticBitrate = bitrate
        // The direct-play profiles only set a media type (video, then audio); no container or
        // codec is set in the blocks shown.
        deviceProfileBuilder.directPlayProfile(
          BrowseScreensKtExternalSyntheticLambda2(12) as (DirectPlayProfileBuilder) -> Unit
        )
        deviceProfileBuilder.directPlayProfile(
          BrowseScreensKtExternalSyntheticLambda2(13) as (DirectPlayProfileBuilder) -> Unit
        )
        deviceProfileBuilder.transcodingProfile(
          BrowseScreensKtExternalSyntheticLambda2(14) as (TranscodingProfileBuilder) -> Unit
        )
        // Each format becomes its own subtitle profile with embedded delivery; this list has 13
        // entries.
        for (next in ResultKt.listOf(
          *arrayOf("srt", "subrip", "ass", "ssa", "pgssub", "dvdsub", "dvbsub", "mov_text", "vtt", "webvtt", "sub", "sup", "idx")
        )) {
          deviceProfileBuilder.subtitleProfile(next as String, SubtitleDeliveryMethod.EMBED)
        }
        // A smaller set of 8 formats is also registered for external delivery, so those formats
        // have both an embedded and an external profile.
        for (obj in ResultKt.listOf(
          *arrayOf("srt", "subrip", "ass", "ssa", "vtt", "webvtt", "sub", "sup")
        )) {
          deviceProfileBuilder.subtitleProfile(
            obj as String,
            SubtitleDeliveryMethod.EXTERNAL
          )
        }
        return Unit
      }
      16 -> {
        return (p1 as DetailsModel).played
      }
      17 -> {
        return (p1 as DetailsModel).favorite
      }
      18 -> {
        return Unit
      }
      19 -> {
        return Unit
      }
      20 -> {
        // Returns null when the throwable has no cause.
        return (p1 as Throwable).cause
      }
      21 -> {
        return Unit
      }
      22 -> {
        return (p1 as PosterModel).key
      }
      23 -> {
        return "poster"
      }
      24 -> {
        // Keeps at most the first character and uppercases it without locale rules, so ada gives A
        // and an empty string stays empty.
        return StringsKt.take(p1 as String, 1).uppercase(Locale.ROOT)
      }
      25 -> {
        return (p1 as EpisodeModel).key
      }
      26 -> {
        return "episode"
      }
      27 -> {
        // Thin horizontal line across the full width.
        val scope = p1 as DrawScope
        val color = ColorKt.Color(4280954440L)
        // The size is packed into one Long, with the width's float bits in the high 32 bits and
        // the height's float bits in the low 32 bits.
        val width = Float.fromBits((scope.getSize_NH_jbRc() shr 32).toInt())
        // Half a dp converted to pixels; at a density of 2 this is 1 px.
        val height = scope.toPx_0680j_4(0.5f)
        // A top-left of 0L packs two 0f values, so the rectangle starts at the origin. Its size is
        // repacked in the same high-width, low-height layout.
        DrawScope.`drawRect_n_J9OG0$default`(
          scope,
          color,
          0L,
          (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL),
          122
        )
        return Unit
      }
      28 -> {
        return Unit
      }
      else -> {
        // Thin vertical line along the full height.
        val scope = p1 as DrawScope
        val color = PanelColors.Edge
        val width = scope.toPx_0680j_4(0.5f)
        // This mirrors case 27 with the axes swapped: the width is half a dp and the height is
        // taken from the low 32 bits of the size.
        val height = Float.fromBits((scope.getSize_NH_jbRc() and 0xffffffffL).toInt())
        DrawScope.`drawRect_n_J9OG0$default`(
          scope,
          color,
          0L,
          (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL),
          122
        )
        return Unit
      }
    }
  }
}
