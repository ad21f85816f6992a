package ru.elnoto.sleepyowl.playback.api;

import java.util.ArrayList;

/** Negative verdict, with the reasons for it. */
public final class Verdict$No implements Verdict {

    public final ArrayList reasons;

    /**
     * Stores the list as given; verdicts are equal only with the same reasons in the same order.
     */
    public Verdict$No(ArrayList reasons) {
        this.reasons = reasons;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Verdict$No)) {
            return false;
        }
        Verdict$No other = (Verdict$No) o;
        return reasons.equals(other.reasons);
    }

    @Override
    public final int hashCode() {
        return reasons.hashCode();
    }

    @Override
    public final String toString() {
        return "No(reasons=" + reasons + ")";
    }
}
