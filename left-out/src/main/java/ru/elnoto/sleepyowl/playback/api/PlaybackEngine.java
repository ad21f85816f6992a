/*
 * Contract for one player instance: callers drive it through load, play, pause, seek and
 * track-selection calls, and observe it through the state and stats state flows and the events
 * shared flow.
 */
package ru.elnoto.sleepyowl.playback.api;

import kotlinx.coroutines.flow.ReadonlySharedFlow;
import kotlinx.coroutines.flow.ReadonlyStateFlow;

/**
 * A media player instance created by an [EngineProvider].
 */
public interface PlaybackEngine {
    String getId_IhMnvDI();

    ReadonlyStateFlow getState();

    /** Diagnostics statistics. */
    ReadonlyStateFlow getStats();

    ReadonlySharedFlow getEvents();

    long getPositionMs();

    long getDurationMs();

    /**
     * -1 means no buffered position unless an engine overrides this.
     */
    default long getBufferedPositionMs() {
        return -1L;
    }

    void play();

    void pause();

    void seekTo(long positionMs);

    default boolean isSeekable() {
        return true;
    }

    void load(LoadRequest request);

    void release();

    void selectAudio(int streamIndex);

    void selectSubtitle(Integer streamIndex);
}
