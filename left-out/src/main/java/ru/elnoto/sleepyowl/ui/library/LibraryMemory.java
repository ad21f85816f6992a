package ru.elnoto.sleepyowl.ui.library;

import java.util.concurrent.ConcurrentHashMap;

public final class LibraryMemory {
    /**
     * ConcurrentHashMap allows use from several threads and rejects null keys and values.
     */
    public final ConcurrentHashMap libraries = new ConcurrentHashMap();
    public final ConcurrentHashMap sorts = new ConcurrentHashMap();
}
