package ru.elnoto.sleepyowl.playback.api;

/** One-shot engine signals, not state. */
public interface EngineEvent {
}
