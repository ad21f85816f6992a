/*
 * An immutable description of how a stream plays: a direct flag with a title and a reason,
 * compared and hashed on all three.
 */
package ru.elnoto.sleepyowl.ui.player;

public final class StreamMode {
    public final boolean direct;
    public final String reason;
    public final String title;

    /**
     * The arguments come in the order title, reason, direct, unlike the field order used by
     * equals, hashCode and toString. Swapping the title and reason arguments still compiles, with
     * no error.
     */
    public StreamMode(String title, String reason, boolean direct) {
        this.direct = direct;
        this.title = title;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreamMode)) {
            return false;
        }
        StreamMode streamMode = (StreamMode) o;
        return this.direct == streamMode.direct && this.title.equals(streamMode.title) && this.reason.equals(streamMode.reason);
    }

    @Override
    public final int hashCode() {
        // Computes (direct*31 + title)*31 + reason, where true hashes to 1231 and false to 1237.
        return this.reason.hashCode() + (Boolean.hashCode(this.direct) * 31 + this.title.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "StreamMode(direct=" + this.direct + ", title=" + this.title + ", reason=" + this.reason + ")";
    }

    public final boolean getDirect() {
        return this.direct;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getReason() {
        return this.reason;
    }
}
