package ru.elnoto.sleepyowl.ui.library;

import androidx.compose.ui.graphics.AndroidImageBitmap;

public final class TileArt {
    public final AndroidImageBitmap normal;
    public final AndroidImageBitmap selected;

    /**
     * The constructor takes selected first and normal second.
     */
    public TileArt(AndroidImageBitmap selected, AndroidImageBitmap normal) {
        this.selected = selected;
        this.normal = normal;
    }
}
