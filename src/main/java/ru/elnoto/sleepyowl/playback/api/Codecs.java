/*
 * Maps codec names to Android decoder MIME types through two static lookups, one for audio and one
 * for video. Each lowercases its input first and returns null for a null or unlisted name.
 */
package ru.elnoto.sleepyowl.playback.api;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/** Jellyfin codec strings → Android decoder MIME types. */
public final class Codecs {
    public static String audioMime(String str) {
        String lowerCase;
        if (str != null) {
            // Locale.ROOT keeps lowercasing independent of the device locale, so "AAC" maps to
            // audio/mp4a-latm on every device.
            lowerCase = str.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        } else {
            lowerCase = null;
        }
        if (lowerCase == null) {
            return null;
        }
        switch (lowerCase) {
            case "eac3":
                return "audio/eac3";
            case "vorbis":
                return "audio/vorbis";
            case "flac":
                return "audio/flac";
            case "dts":
                return "audio/vnd.dts";
            // The four PCM variants break out of the switch and share the audio/raw result after
            // it, so sample width and byte order are not carried in the MIME type.
            case "pcm_s16le":
                break;
            case "pcm_s24le":
                break;
            case "pcm_s16be":
                break;
            case "pcm_s24be":
                break;
            case "opus":
                return "audio/opus";
            case "aac":
                return "audio/mp4a-latm";
            case "mp2":
                return "audio/mpeg-L2";
            case "truehd":
                return "audio/true-hd";
            case "mp3":
                return "audio/mpeg";
            case "ac3":
                return "audio/ac3";
            case "alac":
                return "audio/alac";
            default:
                return null;
        }
        return "audio/raw";
    }

    /**
     * Lowercasing and null handling match audioMime; an unlisted name such as "theora" returns
     * null.
     */
    public static String videoMime(String str) {
        String lowerCase;
        if (str != null) {
            lowerCase = str.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        } else {
            lowerCase = null;
        }
        if (lowerCase == null) {
            return null;
        }
        switch (lowerCase) {
            case "h263":
                return "video/3gpp";
            // h265 and hevc both break out to the shared video/hevc return after the switch.
            case "h265":
                break;
            case "hevc":
                break;
            case "av1":
                return "video/av01";
            case "h264":
                return "video/avc";
            case "mpeg2video":
                return "video/mpeg2";
            case "vc1":
                return "video/wvc1";
            case "avc":
                return "video/avc";
            case "vp8":
                return "video/x-vnd.on2.vp8";
            case "vp9":
                return "video/x-vnd.on2.vp9";
            case "mpeg4":
                return "video/mp4v-es";
            // mpeg1video maps to the same video/mpeg2 type as mpeg2video, just as avc and h264
            // both give video/avc.
            case "mpeg1video":
                return "video/mpeg2";
            default:
                return null;
        }
        return "video/hevc";
    }
}
