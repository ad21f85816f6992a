/*
 * Immutable holder of an item id, title, audio and subtitle numbers, and a label. Nothing here
 * rejects null, so the Integer fields may be null.
 */
package ru.elnoto.sleepyowl.ui;

import java.util.UUID;

public final class TourEntry {
    public final java.util.UUID id;
    public final String title;
    public final Integer audio;
    public final Integer subtitle;
    public final String label;

    public TourEntry(UUID id, String title, Integer audio, Integer subtitle, String label) {
        this.id = id;
        this.title = title;
        this.audio = audio;
        this.subtitle = subtitle;
        this.label = label;
    }
}
