/*
 * An immutable chip that pairs a key and a label with an ItemSort; equality and hashing cover all
 * three fields.
 */
package ru.elnoto.sleepyowl.ui.library;

import ru.elnoto.sleepyowl.core.data.model.ItemSort;

public final class SortChip {
    public final String key;
    public final String label;
    public final ItemSort sort;

    public SortChip(String key, ItemSort sort, String label) {
        this.key = key;
        this.sort = sort;
        this.label = label;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SortChip)) {
            return false;
        }
        SortChip sortChip = (SortChip) o;
        // The sort is compared by reference, while the key and label use equals; a null key throws
        // here.
        return this.key.equals(sortChip.key) && this.sort == sortChip.sort && this.label.equals(sortChip.label);
    }

    @Override
    public final int hashCode() {
        // Computes (key*31 + sort)*31 + label, so a null field throws NullPointerException.
        return this.label.hashCode() + ((this.sort.hashCode() + (this.key.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "SortChip(key=" + this.key + ", sort=" + this.sort + ", label=" + this.label + ")";
    }
}
