/*
 * Immutable value for one glow layer with a packed colour and value equality, so lists of layers
 * compare by content where they are used as cache keys.
 */
package ru.elnoto.sleepyowl.ui.components;

import androidx.collection.IntIntPair$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.Color;

import kotlin.ULong;

/**
 * One glow layer: blur radius, spread and colour.
 */
public final class GlowLayer {
  public final float blurPx;
  public final float spreadPx;
  public final long color;

  public GlowLayer(float blurPx, float spreadPx, long color) {
    this.blurPx = blurPx;
    this.spreadPx = spreadPx;
    this.color = color;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof GlowLayer)) {
      return false;
    }
    GlowLayer glowLayer = (GlowLayer) obj;
    // Float.compare counts NaN as equal to NaN and 0.0 as unequal to -0.0, in line with
    // Float.hashCode. The colour is compared as an unsigned long.
    return Float.compare(this.blurPx, glowLayer.blurPx) == 0
        && Float.compare(this.spreadPx, glowLayer.spreadPx) == 0
        && ULong.equals_impl0(this.color, glowLayer.color);
  }

  @Override
  public final int hashCode() {
    // Multiplies blurPx's hash by 31 and mixes in spreadPx through the helper, then adds the
    // colour's hash.
    return Long.hashCode(this.color)
        + IntIntPair$$ExternalSyntheticOutline0.m(
            this.spreadPx, Float.hashCode(this.blurPx) * 31, 31);
  }

  @Override
  public final String toString() {
    // The packed long is turned into a readable colour instead of a raw number.
    String colorString = Color.toString_impl(this.color);
    return IntIntPair$$ExternalSyntheticOutline0.m(
        IntIntPair$$ExternalSyntheticOutline0.m("GlowLayer(blurPx=", this.blurPx, ", spreadPx=", this.spreadPx, ", color="),
        colorString,
        ")");
  }
}
