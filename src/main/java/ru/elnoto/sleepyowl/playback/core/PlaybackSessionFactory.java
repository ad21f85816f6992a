package ru.elnoto.sleepyowl.playback.core;

import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession;

/**
 * Holds the server session, the engine selector, the device probe and the user's playback
 * preferences used to set up playback.
 */
public final class PlaybackSessionFactory {

    public final JellyfinSession session;

    public final EngineSelector selector;

    public final AndroidCapabilitiesProbe probe;

    public final PlaybackPreferences prefs;

    public PlaybackSessionFactory(JellyfinSession session, EngineSelector selector, AndroidCapabilitiesProbe probe, PlaybackPreferences prefs) {
        // All four dependencies are required: a null one throws NullPointerException before any
        // field is set.
        session.getClass();
        selector.getClass();
        probe.getClass();
        prefs.getClass();
        this.session = session;
        this.selector = selector;
        this.probe = probe;
        this.prefs = prefs;
    }
}
