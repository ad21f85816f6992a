package ru.elnoto.sleepyowl.playback.api;

/**
 * Marker for an engine's verdict; EngineSelector.score maps each kind to a number.
 */
public interface Verdict {
}
