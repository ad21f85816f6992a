/*
 * A palette of panel colours, each a packed ARGB long turned into a Compose colour once at class
 * load.
 */
package ru.elnoto.sleepyowl.ui.player;

import androidx.compose.ui.graphics.ColorKt;

public abstract class PanelColors {
    public static final long Background = ColorKt.Color(4279243290L);
    public static final long Header = ColorKt.Color(4279638309L);
    public static final long HeaderLine = ColorKt.Color(4280493623L);
    public static final long Edge = ColorKt.Color(4280691258L);
    public static final long Option = ColorKt.Color(4279572516L);
    /**
     * This is the same value as HeaderLine, so the option border and the header line draw
     * identically; changing one does not change the other.
     */
    public static final long OptionBorder = ColorKt.Color(4280493623L);
    public static final long Selected = ColorKt.Color(4279967032L);
    public static final long SelectedBorder = ColorKt.Color(4284437990L);
    public static final long Focused = ColorKt.Color(4280230456L);
    public static final long Ring = ColorKt.Color(4283060072L);
    public static final long SectionTitle = ColorKt.Color(4285494674L);
}
