/*
 * Two concurrent maps: one from a string to a library UUID, and one from a UUID to a sort with a
 * flag. Neither map accepts null keys or values.
 */
package ru.elnoto.sleepyowl.ui.library;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import ru.elnoto.sleepyowl.core.data.model.ItemSort;

public final class LibraryMemory {
    public final ConcurrentHashMap<String, UUID> libraries = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<UUID, Pair<ItemSort, Boolean>> sorts = new ConcurrentHashMap<>();
}
