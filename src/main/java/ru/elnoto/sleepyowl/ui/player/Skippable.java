/*
 * An immutable pairing of a media segment with a flag named auto; equality, hashing and the text
 * form use both.
 */
package ru.elnoto.sleepyowl.ui.player;

import ru.elnoto.sleepyowl.core.data.model.MediaSegment;

public final class Skippable {
    public final boolean auto;
    public final MediaSegment segment;

    public Skippable(MediaSegment segment, boolean auto) {
        this.segment = segment;
        this.auto = auto;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Skippable)) {
            return false;
        }
        Skippable skippable = (Skippable) o;
        // Segment equality relies on MediaSegment.equals, and a null segment throws here.
        return this.segment.equals(skippable.segment) && this.auto == skippable.auto;
    }

    @Override
    public final int hashCode() {
        // The segment hash times 31, plus Boolean.hashCode, which is 1231 for true and 1237 for
        // false.
        return Boolean.hashCode(this.auto) + (this.segment.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Skippable(segment=" + this.segment + ", auto=" + this.auto + ")";
    }
}
