/*
 * An immutable chip that holds a key, a label and a packed dot colour; equals, hashCode and
 * toString all cover those three fields.
 */
package ru.elnoto.sleepyowl.ui.player;

import androidx.compose.animation.Scale$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

public final class OsdChipModel {
    public final long dot;
    public final String key;
    public final String label;

    public OsdChipModel(long dot, String key, String label) {
        this.key = key;
        this.dot = dot;
        this.label = label;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OsdChipModel)) {
            return false;
        }
        OsdChipModel osdChipModel = (OsdChipModel) other;
        // The key is checked first, then the raw bits of the dot colour, then the label; a null
        // key or label makes this throw NullPointerException.
        return this.key.equals(osdChipModel.key) && ULong.equals_impl0(this.dot, osdChipModel.dot) && this.label.equals(osdChipModel.label);
    }

    @Override
    public final int hashCode() {
        int hash = Scale$$ExternalSyntheticOutline0.m(this.key.hashCode() * 31, this.dot, 31);
        // The label hash is added last, after the key and the dot have been mixed.
        return this.label.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "OsdChipModel(key=" + this.key + ", dot=" + Color.toString_impl(this.dot) + ", label=" + this.label + ")";
    }
}
