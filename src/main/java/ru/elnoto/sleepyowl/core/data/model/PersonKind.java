package ru.elnoto.sleepyowl.core.data.model;

/** Coarse cast role kind. **/
public enum PersonKind {
    /**
     * Reordering these constants changes their ordinal() and values() order.
     */
    Actor,
    Director,
    Writer,
    Producer,
    Other;

    PersonKind() {
    }

}
