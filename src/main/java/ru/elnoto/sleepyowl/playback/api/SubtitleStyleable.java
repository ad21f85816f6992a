package ru.elnoto.sleepyowl.playback.api;

/**
 * Implementers must apply styles; lifting is optional and does nothing unless overridden.
 */
public interface SubtitleStyleable {
    /** Apply [style] to the rendered subtitles. */
    boolean setSubtitleStyle(SubtitleStyle style);

    /** Lift rendered cues by [fraction]; does nothing by default. */
    default void setSubtitleLift(float fraction) {}
}
