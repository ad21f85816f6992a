package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.ui.graphics.AndroidImageBitmap;

/**
 * A rendered glow bitmap together with the margin it extends beyond the shape.
 */
public final class GlowCache$Glow {
  public final AndroidImageBitmap bitmap;
  /**
   * In pixels; the bitmap covers the shape plus this margin.
   */
  public final float marginPx;

  public GlowCache$Glow(AndroidImageBitmap bitmap, float marginPx) {
    this.bitmap = bitmap;
    this.marginPx = marginPx;
  }
}
