package ru.elnoto.sleepyowl.playback.api;

public interface VideoPathSwitchable {

    /** Selectable video render path. */
    enum Mode {
        /**
         * Declaration order sets each constant's ordinal.
         */
        AUTO,
        VIDEO_PLANE,
        GPU;
    }
}
