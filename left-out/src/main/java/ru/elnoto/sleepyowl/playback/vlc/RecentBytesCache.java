package ru.elnoto.sleepyowl.playback.vlc;

import androidx.compose.ui.input.pointer.util.VelocityTracker1D;
import androidx.media3.common.Timeline;
import androidx.media3.common.audio.AudioProcessor$StreamMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;
import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt__MutableCollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.UStringsKt;

import ru.elnoto.sleepyowl.core.jellyfin.JellyfinSession$$ExternalSyntheticLambda3;

/**
 * Shared fields hold different kinds of state depending on the constructor variant: a map and
 * deque, two velocity trackers, or a timeline with a period.
 */
public final class RecentBytesCache {
    public Object entries;
    public long size;
    public Object order;

    public RecentBytesCache() {
    }

    /**
     * Returns the blocks that chain on from position with no gap. Returns an empty list when the
     * key has no entry.
     */
    public final List contiguousRun(long position, String key) {
        Object obj;
        TreeMap treeMap;
        RecentBytesCache$Entry entry = (RecentBytesCache$Entry) ((HashMap) this.entries).get(key);
        if (entry == null || (treeMap = entry.blocks) == null) {
            obj = EmptyList.INSTANCE;
        } else {
            ArrayList arrayList = new ArrayList();
            long cursor = position;
            while (true) {
                Map.Entry block = treeMap.floorEntry(Long.valueOf(cursor));
                // A block is used only if it covers cursor. For example, a block at 100 holding 50
                // bytes covers 100..149, so cursor 150 ends the run.
                if (block != null && ((byte[]) block.getValue()).length + ((Number) block.getKey()).longValue() > cursor) {
                    arrayList.add(new Pair(block.getKey(), block.getValue()));
                    // Moving the cursor to the block's end lets the next floorEntry pick up a
                    // block that starts at or before that byte.
                    cursor = ((byte[]) block.getValue()).length + ((Number) block.getKey()).longValue();
                } else {
                    break;
                }
            }
            obj = arrayList;
        }
        return (List) obj;
    }

    /**
     * Creates the entry on first use. When the key has no prior meta or a different total length,
     * its cached bytes are dropped.
     */
    public final synchronized void putMeta(String key, RecentBytesCache$Meta meta) {
        long removedBytes;
        RecentBytesCache$Entry entry = (RecentBytesCache$Entry) ((HashMap) this.entries).get(key);
        if (entry == null) {
            entry = new RecentBytesCache$Entry();
            ((HashMap) this.entries).put(key, entry);
        }
        RecentBytesCache$Meta previousMeta = entry.meta;
        // The same total length keeps the stored blocks and only replaces the meta.
        if (previousMeta == null || previousMeta.totalLength != meta.totalLength) {
            long previousSize = this.size;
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
            // size must stay the sum of all cached block lengths, so it is reduced before the
            // blocks are cleared.
            this.size = previousSize - removedBytes;
            entry.blocks.clear();
            CollectionsKt__MutableCollectionsKt.removeAll((ArrayDeque) this.order,
                    new JellyfinSession$$ExternalSyntheticLambda3(key, (byte) 1));
        }
        entry.meta = meta;
    }

    // The variant decides which kind of state the shared fields hold.
    public RecentBytesCache(byte b) {
        // Variant 1 backs addPosition_Uv8p0NA, variant 2 backs build, and the default backs the
        // byte cache.
        switch (b) {
            case 1:
                this.entries = new VelocityTracker1D();
                this.order = new VelocityTracker1D();
                return;
            case 2:
                this.size = 0L;
                this.entries = Timeline.EMPTY;
                this.order = null;
                return;
            default:
                this.entries = new HashMap();
                this.order = new ArrayDeque();
                return;
        }
    }

    /**
     * Splits a packed long: the high 32 bits feed the entries tracker and the low 32 bits feed the
     * order tracker, each read as float bits.
     */
    public final void addPosition_Uv8p0NA(long timeMillis, long position) {
        ((VelocityTracker1D) this.entries).addDataPoint(timeMillis, Float.intBitsToFloat((int) (position >> 32)));
        ((VelocityTracker1D) this.order).addDataPoint(timeMillis, Float.intBitsToFloat((int) (position & 4294967295L)));
    }

    /**
     * If the timeline is non-empty and a period is set, the period must be found in it, or the
     * check rejects it.
     */
    public final AudioProcessor$StreamMetadata build() {
        if (!((Timeline) this.entries).isEmpty()) {
            Object obj = this.order;
            if (obj != null) {
                int indexOfPeriod = ((Timeline) this.entries).getIndexOfPeriod(obj);
                UStringsKt.checkArgument(indexOfPeriod != -1);
            }
        }
        return new AudioProcessor$StreamMetadata(this);
    }
}
