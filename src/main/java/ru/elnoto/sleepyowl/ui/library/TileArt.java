/*
 * Holds two images for one tile, a selected one and a normal one; the constructor takes the
 * selected image first.
 */
package ru.elnoto.sleepyowl.ui.library;

import androidx.compose.ui.graphics.ImageBitmap;

public final class TileArt {
    public final ImageBitmap normal;
    public final ImageBitmap selected;

    public TileArt(ImageBitmap selected, ImageBitmap normal) {
        this.selected = selected;
        this.normal = normal;
    }
}
