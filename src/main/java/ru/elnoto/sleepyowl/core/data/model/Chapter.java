/*
 * Value type for a chapter: a start time in milliseconds and a name, with equality and hashing
 * over both fields.
 */
package ru.elnoto.sleepyowl.core.data.model;

/** A named seek point inside a title. **/
public final class Chapter {
    public final String name;
    public final long startMs;

    public Chapter(long startMs, String name) {
        this.name = name;
        this.startMs = startMs;
    }


    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Chapter) {
                Chapter chapter = (Chapter) o;
                // name must be non-null, because equals and hashCode dereference it.
                if (this.name.equals(chapter.name) && this.startMs == chapter.startMs) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    public int hashCode() {
        // Example: name "A" (hash 65) at 1000 ms gives 65 * 31 + 1000 = 3015.
        int hashCode = this.name.hashCode() * 31;
        return Long.hashCode(this.startMs) + hashCode;
    }


    public String toString() {
        return "Chapter(name=" + this.name + ", startMs=" + this.startMs + ")";
    }
}
