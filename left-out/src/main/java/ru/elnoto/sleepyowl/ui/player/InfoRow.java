/*
 * An immutable row of a key, a value and a packed colour long. Equality, hashing and the text form
 * all cover the same three fields, so two rows built from equal strings and the same colour bits
 * can stand in for each other as map keys or list items.
 */
package ru.elnoto.sleepyowl.ui.player;

import androidx.collection.IntIntPair$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

public final class InfoRow {
    public final long color;
    public final String key;
    public final String value;

    public InfoRow(long color, String key, String value) {
        this.key = key;
        this.value = value;
        this.color = color;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InfoRow)) {
            return false;
        }
        InfoRow infoRow = (InfoRow) o;
        // The colour is compared as raw 64-bit bits through ULong.equals_impl0, so two colours
        // match only when their packed longs are identical.
        return this.key.equals(infoRow.key) && this.value.equals(infoRow.value) && ULong.equals_impl0(this.color, infoRow.color);
    }

    @Override
    public final int hashCode() {
        int hash = IntIntPair$$ExternalSyntheticOutline0.m(this.key.hashCode() * 31, 31, this.value);
        return Long.hashCode(this.color) + hash;
    }

    @Override
    public final String toString() {
        return "InfoRow(key=" + this.key + ", value=" + this.value + ", color=" + Color.toString_impl(this.color) + ")";
    }

    public final long getColor_0d7_KjU() {
        return this.color;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getValue() {
        return this.value;
    }
}
