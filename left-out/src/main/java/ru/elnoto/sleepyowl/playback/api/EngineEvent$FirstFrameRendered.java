/*
 * Singleton event with no payload: use INSTANCE, since equals accepts any instance of this class
 * and every instance returns the same fixed hash.
 */
package ru.elnoto.sleepyowl.playback.api;

public final class EngineEvent$FirstFrameRendered implements EngineEvent {
    public static final EngineEvent$FirstFrameRendered INSTANCE = new EngineEvent$FirstFrameRendered();

    @Override
    public String toString() {
        return "FirstFrameRendered";
    }

    @Override
    public int hashCode() {
        return -1809869255;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof EngineEvent$FirstFrameRendered;
    }
}
