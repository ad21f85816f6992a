package ru.elnoto.sleepyowl.ui;

import java.util.UUID;

public final class TourEntry {
    public final java.util.UUID id;
    public final String title;
    public final Integer audio;
    public final Integer subtitle;
    public final String label;

    /**
     * audio and subtitle may be null. The fields keep the arguments in order.
     */
    public TourEntry(UUID itemId, String name, Integer audioId, Integer subtitleId, String of) {
        this.id = itemId;
        this.title = name;
        this.audio = audioId;
        this.subtitle = subtitleId;
        this.label = of;
    }
}
