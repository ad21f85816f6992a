/*
 * Holds the JellyfinSession passed at construction in the public session field.
 */
package ru.elnoto.sleepyowl.ui;

import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession;

public final class Library {
    public final ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession session;

    public Library(JellyfinSession jf) {
        this.session = jf;
    }
}
