/*
 * Value type for a span on the timeline tagged with a SegmentKind and bounded by start and end
 * milliseconds, with equality and hashing over all three fields.
 */
package ru.elnoto.sleepyowl.core.data.model;

/** Skippable segment on the playback timeline. **/
public final class MediaSegment {
    public final SegmentKind kind;
    public final long startMs;
    public final long endMs;

    public MediaSegment(SegmentKind kind, long startMs, long endMs) {
        this.kind = kind;
        this.startMs = startMs;
        this.endMs = endMs;
    }


    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof MediaSegment) {
                MediaSegment mediaSegment = (MediaSegment) o;
                // kind is compared by identity, which is exact for enum constants.
                if (this.kind == mediaSegment.kind && this.startMs == mediaSegment.startMs && this.endMs == mediaSegment.endMs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    public int hashCode() {
        // Example: with kind hash k, a 0..1 ms segment hashes to 31k * 31 + 1, while 1..0 gives
        // (31k + 1) * 31, so swapped bounds differ here.
        int hashCode = this.kind.hashCode() * 31;
        int m = (hashCode + Long.hashCode(this.startMs)) * 31;
        return Long.hashCode(this.endMs) + m;
    }


    public String toString() {
        return "MediaSegment(kind=" + this.kind + ", startMs=" + this.startMs + ", endMs=" + this.endMs + ")";
    }
}
