package ru.elnoto.sleepyowl.playback.vlc;

import java.util.ArrayList;

/**
 * Equality covers both totalLength and headers, so metas with equal lengths but different headers
 * differ.
 */
public final class RecentBytesCache$Meta {
    public final long totalLength;
    public final ArrayList headers;

    public RecentBytesCache$Meta(long totalLength, ArrayList headers) {
        this.totalLength = totalLength;
        this.headers = headers;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RecentBytesCache$Meta) {
                RecentBytesCache$Meta meta = (RecentBytesCache$Meta) o;
                if (meta.totalLength == totalLength && this.headers.equals(meta.headers)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash uses the same two fields as equals, so equal metas hash alike.
        return this.headers.hashCode() + (Long.hashCode(this.totalLength) * 31);
    }

    @Override
    public final String toString() {
        return "Meta(totalLength=" + this.totalLength + ", headers=" + this.headers + ")";
    }
}
