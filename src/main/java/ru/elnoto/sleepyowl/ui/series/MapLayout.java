/*
 * Immutable value holding two float sizes, bar and gap, and an int range from..to. Its equals,
 * hashCode and toString are all derived from these four fields, so equal layouts compare and hash
 * alike.
 */
package ru.elnoto.sleepyowl.ui.series;

public final class MapLayout {
    public final float bar;
    public final float gap;
    public final int from;
    public final int to;

    public MapLayout(float bar, float gap, int from, int to) {
        this.bar = bar;
        this.gap = gap;
        this.from = from;
        this.to = to;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapLayout)) {
            return false;
        }
        MapLayout other = (MapLayout) o;
        // Float.compare, rather than ==, makes NaN equal to itself and keeps 0.0f different from
        // -0.0f, which matches Float.hashCode.
        if (Float.compare(bar, other.bar) != 0) {
            return false;
        }
        if (Float.compare(gap, other.gap) != 0) {
            return false;
        }
        if (from != other.from) {
            return false;
        }
        return to == other.to;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold: with bar hash b, gap hash g, from 2 and to 3, the result is
        // ((b*31+g)*31+2)*31+3, and overflow wraps silently.
        int result = Float.hashCode(bar) * 31;
        result = (Float.hashCode(gap) + result) * 31;
        result = (Integer.hashCode(from) + result) * 31;
        return Integer.hashCode(to) + result;
    }

    @Override
    public final String toString() {
        return "MapLayout(bar=" + bar + ", gap=" + gap + ", from=" + from + ", to=" + to + ")";
    }
}
