/*
 * A ViewModel that only keeps the WatchRepository passed to its constructor, exposed as a public
 * field.
 */
package ru.elnoto.sleepyowl.ui.menu;

import androidx.lifecycle.ViewModel;

import ru.elnoto.sleepyowl.core.data.WatchRepository;

public final class WatchMenuViewModel extends ViewModel {
    public final WatchRepository watch;

    public WatchMenuViewModel(WatchRepository watch) {
        this.watch = watch;
    }
}
