/*
 * Outcome of evaluating one engine, as one of three final classes: Direct carries notes, Degraded
 * adds a set of losses, and No carries reasons. Each is a value type whose equals and hashCode
 * compare its fields, so verdicts with equal contents are equal.
 */
package ru.elnoto.sleepyowl.playback.api;

import java.util.List;
import java.util.Set;

public sealed interface Verdict permits Verdict.Direct, Verdict.Degraded, Verdict.No {

    /** Verdict that carries notes only, no losses. */
    public static final class Direct implements Verdict {

        /**
         * Stored as given, not copied, and must not be null, because equals and hashCode call it
         * directly.
         */
        public final List<String> notes;

        public Direct(List<String> notes) {
            this.notes = notes;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Direct)) {
                return false;
            }
            Direct other = (Direct) o;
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

    /** Degraded verdict: each of the [losses] adds its weight to the engine's score. */
    public static final class Degraded implements Verdict {

        /**
         * Compared as a set, so the order of losses never affects equality.
         */
        public final Set<Loss> losses;

        public final List<String> notes;

        public Degraded(Set<Loss> losses, List<String> notes) {
            this.losses = losses;
            this.notes = notes;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Degraded)) {
                return false;
            }
            Degraded other = (Degraded) o;
            return losses.equals(other.losses) && notes.equals(other.notes);
        }

        public final Set<Loss> getLosses() {
            return losses;
        }

        @Override
        public final int hashCode() {
            // Combines both fields with the factor 31, in line with equals, which needs both
            // fields to match.
            return losses.hashCode() * 31 + notes.hashCode();
        }

        @Override
        public final String toString() {
            return "Degraded(losses=" + losses + ", notes=" + notes + ")";
        }
    }

    /** Negative verdict, with the reasons for it. */
    public static final class No implements Verdict {

        /**
         * Same rules as Direct.notes: stored by reference, and must not be null.
         */
        public final List<String> reasons;

        public No(List<String> reasons) {
            this.reasons = reasons;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof No)) {
                return false;
            }
            No other = (No) o;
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
}
