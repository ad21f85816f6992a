/*
 * Helpers that pick streams out of a Jellyfin MediaSourceInfo: filtering by type, finding by
 * index, taking the first real video stream, and turning a stream index into its position among
 * the embedded streams of one type. A null stream list is treated as empty throughout, and server
 * order is kept. getVideoStream and embeddedOrdinal skip cover-art codecs for video; streams does
 * not.
 */
package ru.elnoto.sleepyowl.playback.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jellyfin.sdk.model.api.MediaSourceInfo;
import org.jellyfin.sdk.model.api.MediaStream;
import org.jellyfin.sdk.model.api.MediaStreamType;

/**
 * MediaSourceInfo/MediaStream helpers. Attached-picture codecs (mjpeg/png cover art) are
 * excluded from video streams.
 */
public abstract class MediaSourceExtKt {
    /**
     * Codec names here are lowercase, so callers lowercase a stream's codec before the lookup; a
     * null codec is never in the set, so such streams count as real video.
     */
    public static final Set<String> attachedPictureCodecs = ArraysKt.toSet(new String[]{"mjpeg", "png", "bmp", "gif", "webp"});

    /**
     * Gives the zero-based position of the stream with this index among the non-external streams
     * of the type, or null if none matches. Example: audio streams with indexes 1, 2 (external)
     * and 3 give position 1 for index 3.
     */
    public static final Integer embeddedOrdinal(MediaSourceInfo mediaSourceInfo, int index, MediaStreamType mediaStreamType) {
        int position;
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        Intrinsics.checkNotNullParameter(mediaStreamType, "type");
        ArrayList<MediaStream> listStreams = streams(mediaSourceInfo, mediaStreamType);
        ArrayList<MediaStream> embedded = new ArrayList<>();
        Iterator<MediaStream> streamIterator = listStreams.iterator();
        while (streamIterator.hasNext()) {
            MediaStream next = streamIterator.next();
            if (!next.isExternal()) {
                embedded.add(next);
            }
        }
        // For video, cover-art streams are removed before counting, so an mjpeg poster at index 1
        // does not shift the position of an hevc stream that follows it.
        if (mediaStreamType == MediaStreamType.VIDEO) {
            ArrayList<MediaStream> withoutCoverArt = new ArrayList<>();
            for (MediaStream candidate : embedded) {
                String codec = candidate.getCodec();
                if (codec != null) {
                    codec = codec.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(codec, "toLowerCase(...)");
                }
                if (!CollectionsKt.contains(attachedPictureCodecs, codec)) {
                    withoutCoverArt.add(candidate);
                }
            }
            embedded = withoutCoverArt;
        }
        Iterator<MediaStream> embeddedIterator = embedded.iterator();
        int counter = 0;
        while (true) {
            if (embeddedIterator.hasNext()) {
                // counter only advances past non-matching streams, so it equals the match's
                // position when the loop breaks; if indexes repeat, the first match wins.
                if (embeddedIterator.next().getIndex() == index) {
                    position = counter;
                    break;
                }
                counter++;
            } else {
                position = -1;
                break;
            }
        }
        // -1 marks no match and becomes null, so callers must handle a missing ordinal.
        if (position >= 0) {
            return position;
        }
        return null;
    }

    /**
     * Returns the first VIDEO stream whose codec is not a cover-art codec, or null; unlike
     * embeddedOrdinal, it does not exclude external streams.
     */
    public static final MediaStream getVideoStream(MediaSourceInfo mediaSourceInfo) {
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        List<MediaStream> mediaStreams = mediaSourceInfo.getMediaStreams();
        if (mediaStreams == null) {
            mediaStreams = Collections.emptyList();
        }
        Iterator<MediaStream> it = mediaStreams.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            MediaStream candidate = it.next();
            if (candidate.getType() == MediaStreamType.VIDEO) {
                String codec = candidate.getCodec();
                if (codec != null) {
                    codec = codec.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(codec, "toLowerCase(...)");
                }
                if (!CollectionsKt.contains(attachedPictureCodecs, codec)) {
                    return candidate;
                }
            }
        }
    }

    /**
     * Finds the first stream whose index equals the given one; a null index returns null at once,
     * as does an index with no match.
     */
    public static final MediaStream stream(MediaSourceInfo mediaSourceInfo, Integer index) {
        MediaStream next;
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        if (index == null) {
            return null;
        }
        int intValue = index.intValue();
        List<MediaStream> mediaStreams = mediaSourceInfo.getMediaStreams();
        if (mediaStreams == null) {
            mediaStreams = Collections.emptyList();
        }
        Iterator<MediaStream> it = mediaStreams.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (next.getIndex() == intValue) {
                break;
            }
        }
        return next;
    }

    /**
     * Returns a new list of the streams of the given type in their original order; it is empty
     * when the source has no streams.
     */
    public static final ArrayList<MediaStream> streams(MediaSourceInfo mediaSourceInfo, MediaStreamType mediaStreamType) {
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        Intrinsics.checkNotNullParameter(mediaStreamType, "type");
        List<MediaStream> mediaStreams = mediaSourceInfo.getMediaStreams();
        if (mediaStreams == null) {
            mediaStreams = Collections.emptyList();
        }
        ArrayList<MediaStream> ofType = new ArrayList<>();
        Iterator<MediaStream> it = mediaStreams.iterator();
        while (true) {
            if (it.hasNext()) {
                MediaStream candidate = it.next();
                if (candidate.getType() == mediaStreamType) {
                    ofType.add(candidate);
                }
            } else {
                return ofType;
            }
        }
    }
}
