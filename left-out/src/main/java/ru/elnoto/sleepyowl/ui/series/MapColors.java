/*
 * Three fixed colors. Each is computed once from a packed ARGB number into a Compose color held in
 * a long.
 */
package ru.elnoto.sleepyowl.ui.series;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Colors of the series episode map.
 */
public abstract class MapColors {
    public static final long Watched = ColorKt.Color(4282355555L);
    public static final long Empty = ColorKt.Color(4281546829L);
    public static final long Label = ColorKt.Color(4285494674L);
}
