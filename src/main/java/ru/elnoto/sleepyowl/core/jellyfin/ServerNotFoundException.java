/*
 * Checked exception whose message is always the fixed text set in its constructor.
 */
package ru.elnoto.sleepyowl.core.jellyfin;

public final class ServerNotFoundException extends Exception {
    public ServerNotFoundException() {
        super("Server not found");
    }

}
