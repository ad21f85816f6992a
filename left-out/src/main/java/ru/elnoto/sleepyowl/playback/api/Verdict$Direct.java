package ru.elnoto.sleepyowl.playback.api;

import java.util.ArrayList;

/** Verdict that carries notes only, no losses. */
public final class Verdict$Direct implements Verdict {

    public final ArrayList notes;

    /**
     * Stores the list as given. Equality and hash follow the notes in order, so reordered notes
     * compare unequal.
     */
    public Verdict$Direct(ArrayList notes) {
        this.notes = notes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Verdict$Direct)) {
            return false;
        }
        Verdict$Direct other = (Verdict$Direct) o;
        return notes.equals(other.notes);
    }

    @Override
    public final int hashCode() {
        return notes.hashCode();
    }

    @Override
    public final String toString() {
        return "Direct(notes=" + notes + ")";
    }
}
