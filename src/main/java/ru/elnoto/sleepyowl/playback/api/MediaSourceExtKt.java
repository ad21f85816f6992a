package ru.elnoto.sleepyowl.playback.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import org.jellyfin.sdk.model.api.MediaSourceInfo;
import org.jellyfin.sdk.model.api.MediaStream;
import org.jellyfin.sdk.model.api.MediaStreamType;

/**
 * MediaSourceInfo/MediaStream helpers. Attached-picture codecs (mjpeg/png cover art) are
 * excluded from video streams.
 */
public abstract class MediaSourceExtKt {
    public static final Set attachedPictureCodecs = ArraysKt.toSet(new String[]{"mjpeg", "png", "bmp", "gif", "webp"});

    /**
     * Returns the 0-based position of the stream index among the embedded streams of that type.
     * External streams are skipped, and for video, cover-art codecs are skipped too. Returns null
     * when the index is not among them.
     */
    public static final Integer embeddedOrdinal(MediaSourceInfo mediaSourceInfo, int index, MediaStreamType mediaStreamType) {
        int position;
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        Intrinsics.checkNotNullParameter(mediaStreamType, "type");
        ArrayList listStreams = streams(mediaSourceInfo, mediaStreamType);
        ArrayList arrayList = new ArrayList();
        Iterator streamIterator = listStreams.iterator();
        while (streamIterator.hasNext()) {
            Object next = streamIterator.next();
            if (!((MediaStream) next).isExternal()) {
                arrayList.add(next);
            }
        }
        // Cover art is removed so it does not shift video ordinals. With video 0, mjpeg 1 and
        // video 2, index 2 yields ordinal 1, not 2.
        if (mediaStreamType == MediaStreamType.VIDEO) {
            ArrayList arrayList2 = new ArrayList();
            for (Object candidate : arrayList) {
                Iterable iterable = attachedPictureCodecs;
                String codec = ((MediaStream) candidate).getCodec();
                // A null codec stays null and is kept, because null is not in the set.
                if (codec != null) {
                    codec = codec.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(codec, "toLowerCase(...)");
                }
                if (!CollectionsKt.contains(iterable, codec)) {
                    arrayList2.add(candidate);
                }
            }
            arrayList = arrayList2;
        }
        Iterator embeddedIterator = arrayList.iterator();
        int counter = 0;
        while (true) {
            if (embeddedIterator.hasNext()) {
                if (((MediaStream) embeddedIterator.next()).getIndex() == index) {
                    position = counter;
                    break;
                }
                counter++;
            } else {
                position = -1;
                break;
            }
        }
        Integer ordinal = Integer.valueOf(position);
        if (position >= 0) {
            return ordinal;
        }
        return null;
    }

    /**
     * Returns the first video stream whose codec is not an attached-picture codec. Returns null
     * when there is no such stream or the stream list is null.
     */
    public static final MediaStream getVideoStream(MediaSourceInfo mediaSourceInfo) {
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        Iterable mediaStreams = mediaSourceInfo.getMediaStreams();
        if (mediaStreams == null) {
            mediaStreams = EmptyList.INSTANCE;
        }
        Iterator it = mediaStreams.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            Object next = it.next();
            MediaStream candidate = (MediaStream) next;
            if (candidate.getType() == MediaStreamType.VIDEO) {
                MediaStream mediaStream = candidate;
                Iterable iterable = attachedPictureCodecs;
                String codec = mediaStream.getCodec();
                if (codec != null) {
                    codec = codec.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(codec, "toLowerCase(...)");
                }
                if (!CollectionsKt.contains(iterable, codec)) {
                    return candidate;
                }
            }
        }
    }

    /**
     * Matches on the stream's own index, not its list position; a null index or no match returns
     * null.
     */
    public static final MediaStream stream(MediaSourceInfo mediaSourceInfo, Integer num) {
        Object next;
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        if (num == null) {
            return null;
        }
        int intValue = num.intValue();
        Iterable mediaStreams = mediaSourceInfo.getMediaStreams();
        if (mediaStreams == null) {
            mediaStreams = EmptyList.INSTANCE;
        }
        Iterator it = mediaStreams.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (((MediaStream) next).getIndex() == intValue) {
                break;
            }
        }
        return (MediaStream) next;
    }

    /**
     * Keeps the source order; a null stream list yields an empty list rather than null.
     */
    public static final ArrayList<MediaStream> streams(MediaSourceInfo mediaSourceInfo, MediaStreamType mediaStreamType) {
        Intrinsics.checkNotNullParameter(mediaSourceInfo, "<this>");
        Intrinsics.checkNotNullParameter(mediaStreamType, "type");
        Iterable mediaStreams = mediaSourceInfo.getMediaStreams();
        if (mediaStreams == null) {
            mediaStreams = EmptyList.INSTANCE;
        }
        ArrayList arrayList = new ArrayList();
        Iterator it = mediaStreams.iterator();
        while (true) {
            Object obj = null;
            if (it.hasNext()) {
                Object candidate = it.next();
                if (((MediaStream) candidate).getType() == mediaStreamType) {
                    obj = candidate;
                }
                if (obj != null) {
                    arrayList.add(candidate);
                }
            } else {
                return arrayList;
            }
        }
    }
}
