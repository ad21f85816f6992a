/*
 * Event that carries an EngineError; equality and hash both defer to the wrapped error, so two
 * events holding equal errors compare equal and hash alike.
 */
package ru.elnoto.sleepyowl.playback.api;

import kotlin.jvm.internal.Intrinsics;

public final class EngineEvent$Error implements EngineEvent {
    public final EngineError error;

    @Override
    public String toString() {
        return "Error(error=" + this.error + ")";
    }

    @Override
    public int hashCode() {
        return this.error.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test also rejects null, so comparing with null returns false.
        return (other instanceof EngineEvent$Error) && Intrinsics.areEqual(this.error, ((EngineEvent$Error) other).error);
    }

    public EngineEvent$Error(EngineError error) {
        this.error = error;
    }
}
