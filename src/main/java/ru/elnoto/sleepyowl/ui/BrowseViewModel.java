/*
 * ViewModel that holds the Library it is given and exposes it as the public library field.
 */
package ru.elnoto.sleepyowl.ui;

import androidx.lifecycle.ViewModel;

import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession;

public final class BrowseViewModel extends ViewModel {
    public final ru.elnoto.sleepyowl.ui.Library library;

    public BrowseViewModel(ru.elnoto.sleepyowl.ui.Library library, JellyfinSession jellyfinSession) {
        this.library = library;
    }
}
