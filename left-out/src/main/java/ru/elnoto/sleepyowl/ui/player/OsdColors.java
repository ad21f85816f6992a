/*
 * Colour constants for an on-screen overlay: three packed ARGB values and two lists of gradient
 * stops. Each stop pairs a position from 0 to 1 with a boxed Color, in rising position order;
 * TopShade has stops at 0 and 1, and BottomShade has stops at 0, 0.4 and 1.
 */
package ru.elnoto.sleepyowl.ui.player;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import java.util.List;

import kotlin.Pair;
import kotlin.ResultKt;

public abstract class OsdColors {
    public static final long Fill = ColorKt.Color(352321535);
    public static final long Border = ColorKt.Color(620756991);
    public static final long Text = ColorKt.Color(4293125618L);
    public static final List TopShade = ResultKt.listOf(new Pair[]{new Pair(Float.valueOf(0.0f), new Color(ColorKt.Color(3640985098L))), new Pair(Float.valueOf(1.0f), new Color(ColorKt.Color(329226)))});
    public static final List BottomShade = ResultKt.listOf(new Pair[]{new Pair(Float.valueOf(0.0f), new Color(ColorKt.Color(329226))), new Pair(Float.valueOf(0.4f), new Color(ColorKt.Color(2567243274L))), new Pair(Float.valueOf(1.0f), new Color(ColorKt.Color(4144301578L)))});
}
