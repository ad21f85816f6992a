/*
 * Caches byte blocks per string key, each keyed by its start offset, and keeps a running byte
 * total in size and a deque of key and offset pairs. contiguousRun walks a key's blocks forward
 * from a position for as long as they leave no gap. putMeta stores a key's metadata, and when the
 * total length changes it discards that key's blocks. It also takes their bytes out of size and
 * removes their pairs from the deque.
 */
package ru.elnoto.sleepyowl.playback.vlc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;

/**
 * Recently read bytes per key: entries holds each key's blocks and meta, and order lists the
 * cached blocks in the order they were written.
 */
public final class RecentBytesCache {
    public HashMap<String, Entry> entries;
    /**
     * Running total of cached block bytes. putMeta subtracts a key's bytes when it clears that
     * key's blocks.
     */
    public long size;
    /**
     * Key and block-offset pairs. putMeta removes every pair whose key equals the key it clears.
     */
    public ArrayDeque<Pair<String, Long>> order;

    public RecentBytesCache() {
        this.entries = new HashMap<>();
        this.order = new ArrayDeque<>();
    }

    /**
     * Takes the block with the greatest start not above the cursor, and keeps it if the block
     * reaches past the cursor. The cursor then moves to that block's end. For example, with blocks
     * at 0 (length 100) and 100 (length 50), position 30 gives both blocks and stops at cursor
     * 150. The first block may start before position. The result is an empty list for an unknown
     * key or when no block covers position.
     */
    public final List<Pair<Long, byte[]>> contiguousRun(long position, String key) {
        List<Pair<Long, byte[]>> run;
        TreeMap<Long, byte[]> blocks;
        Entry entry = this.entries.get(key);
        if (entry == null || (blocks = entry.blocks) == null) {
            run = Collections.emptyList();
        } else {
            ArrayList<Pair<Long, byte[]>> chain = new ArrayList<>();
            long cursor = position;
            while (true) {
                Map.Entry<Long, byte[]> block = blocks.floorEntry(Long.valueOf(cursor));
                if (block != null && block.getValue().length + block.getKey() > cursor) {
                    chain.add(new Pair<>(block.getKey(), block.getValue()));
                    // The cursor strictly increases on each step, so the loop ends at the first
                    // gap or after the last block.
                    cursor = block.getValue().length + block.getKey();
                } else {
                    break;
                }
            }
            run = chain;
        }
        return run;
    }

    public final synchronized void putMeta(String key, Meta meta) {
        long removedBytes;
        Entry entry = this.entries.get(key);
        // The first call for a key creates its entry, so later calls find blocks and meta in
        // place.
        if (entry == null) {
            entry = new Entry();
            this.entries.put(key, entry);
        }
        Meta previousMeta = entry.meta;
        // Blocks are kept only when earlier meta exists with the same totalLength. A change in
        // headers alone keeps them, while a first meta or a new length drops them all.
        if (previousMeta == null || previousMeta.totalLength != meta.totalLength) {
            long previousSize = this.size;
            // Sums the lengths of the blocks about to be cleared, for example 100 plus 50 gives
            // 150, so that size drops by exactly what is removed.
            Collection<byte[]> values = entry.blocks.values();
            if (values.isEmpty()) {
                removedBytes = 0;
            } else {
                Iterator it = values.iterator();
                long total = 0;
                while (it.hasNext()) {
                    total += ((byte[]) it.next()).length;
                }
                removedBytes = total;
            }
            this.size = previousSize - removedBytes;
            entry.blocks.clear();
            this.order.removeIf(block -> block.getFirst().equals(key));
        }
        entry.meta = meta;
    }

    public static final class Entry {
        public final TreeMap<Long, byte[]> blocks;
        public Meta meta;

        public Entry() {
            this.blocks = new TreeMap<>();
        }
    }

    public static final class Meta {
        public final long totalLength;
        public final List<Pair<String, String>> headers;

        public Meta(long totalLength, List<Pair<String, String>> headers) {
            this.totalLength = totalLength;
            this.headers = headers;
        }

        @Override
        public final boolean equals(Object o) {
            if (this != o) {
                if (o instanceof Meta) {
                    Meta meta = (Meta) o;
                    // Two Meta values are equal only when both totalLength and headers are equal.
                    if (meta.totalLength == totalLength && this.headers.equals(meta.headers)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Uses the same two fields as equals, so equal Meta values give equal hashes.
            return this.headers.hashCode() + (Long.hashCode(this.totalLength) * 31);
        }

        @Override
        public final String toString() {
            return "Meta(totalLength=" + this.totalLength + ", headers=" + this.headers + ")";
        }
    }
}
