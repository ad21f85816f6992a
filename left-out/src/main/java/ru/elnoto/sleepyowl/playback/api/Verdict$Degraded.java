package ru.elnoto.sleepyowl.playback.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** Degraded verdict: each of the [losses] adds its weight to the engine's score. */
public final class Verdict$Degraded implements Verdict {

    /**
     * A set, so a repeated loss is kept once and adds its weight once. Equality ignores loss
     * order.
     */
    public final LinkedHashSet losses;

    public final ArrayList notes;

    /**
     * Keeps the given collections without copying; later changes to them alter equality, hash and
     * score.
     */
    public Verdict$Degraded(LinkedHashSet losses, ArrayList notes) {
        this.losses = losses;
        this.notes = notes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Verdict$Degraded)) {
            return false;
        }
        Verdict$Degraded other = (Verdict$Degraded) o;
        return losses.equals(other.losses) && notes.equals(other.notes);
    }

    public final Set getLosses() {
        return losses;
    }

    @Override
    public final int hashCode() {
        return losses.hashCode() * 31 + notes.hashCode();
    }

    @Override
    public final String toString() {
        return "Degraded(losses=" + losses + ", notes=" + notes + ")";
    }
}
