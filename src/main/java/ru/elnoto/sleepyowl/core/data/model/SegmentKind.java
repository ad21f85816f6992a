/*
 * Five segment kinds, used as the kind of each MediaSegment.
 */
package ru.elnoto.sleepyowl.core.data.model;

/** Timestamped segment kinds. **/
public enum SegmentKind {
    Intro,
    Recap,
    Preview,
    Outro,
    Commercial;

    SegmentKind() {
    }

}
