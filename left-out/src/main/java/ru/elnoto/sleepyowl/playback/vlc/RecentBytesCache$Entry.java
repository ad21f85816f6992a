package ru.elnoto.sleepyowl.playback.vlc;

import java.util.TreeMap;

/**
 * Per-key state. blocks maps a start offset to its bytes, and meta stays null until putMeta sets
 * it.
 */
public final class RecentBytesCache$Entry {
    public final TreeMap blocks;
    public RecentBytesCache$Meta meta;

    public RecentBytesCache$Entry() {
        this.blocks = new TreeMap();
    }
}
