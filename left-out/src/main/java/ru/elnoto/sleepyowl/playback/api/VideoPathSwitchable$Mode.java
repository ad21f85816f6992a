package ru.elnoto.sleepyowl.playback.api;

/** Selectable video render path. */
public enum VideoPathSwitchable$Mode {
    /**
     * Declaration order sets each constant's ordinal.
     */
    AUTO,
    VIDEO_PLANE,
    GPU;
}
