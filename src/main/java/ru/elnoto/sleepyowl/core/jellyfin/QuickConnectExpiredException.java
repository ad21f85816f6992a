package ru.elnoto.sleepyowl.core.jellyfin;

/** A pending QuickConnect request expired before authorization. */
public final class QuickConnectExpiredException extends Exception {
    /**
     * A checked exception, so callers must catch it or declare it.
     */
    public QuickConnectExpiredException(String message) {
        super(message);
    }
}
