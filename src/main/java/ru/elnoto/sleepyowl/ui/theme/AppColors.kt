/*
 * Fixed colour palette that screens read directly: surface and border shades, a text ramp from
 * brightest to faintest, accent and selection tones, categorical hues, and brushes for primary
 * fills and progress bars. Each Color literal is ARGB, so the leading byte is the alpha.
 */
package ru.elnoto.sleepyowl.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Application colour palette.
 */
object AppColors {
    // Surfaces
    val Background        = Color(0xFF0A0B10)
    val Surface           = Color(0xFF12141C)
    val SurfaceRaised     = Color(0xFF151824)
    val SurfaceFocused    = Color(0xFF1D2031)
    /**
     * Same RGB as Background but with a leading byte below FF, so the rail stays translucent and
     * content beneath it shows through.
     */
    val Rail              = Color(0xB30A0B10)
    val RailOpen          = Color(0xFF0D0E16)
    val Border            = Color(0xFF2A2E40)
    val BorderSubtle      = Color(0xFF1D2030)

    // Text
    val Text              = Color(0xFFECEEF6)
    val TextSecondary     = Color(0xFFC3C7DD)
    val TextMuted         = Color(0xFFA3A8C3)
    val TextDim           = Color(0xFF8B90AD)
    val TextFaint         = Color(0xFF5F6582)

    // Accent
    val Accent            = Color(0xFFA594FF)
    val AccentStrong      = Color(0xFF8F6BFF)
    val AccentSoft        = Color(0xFF7C5CFF)
    val FocusFill         = Color(0xFFECE9FF)
    val OnFocusFill       = Color(0xFF0B0C12)
    val Selected          = Color(0xFF1D1A3D)
    val SelectedBorder    = Color(0xFF5F55E6)

    // Categorical
    val Green             = Color(0xFF7EE0A3)
    val Pink              = Color(0xFFFF9CF9)
    val Yellow            = Color(0xFFFFD166)
    val Blue              = Color(0xFF64B5F6)
    val Orange            = Color(0xFFFFB454)
    val Red               = Color(0xFFFF6E6E)

    val NewBadge          = Color(0xFF4D7CFF)
    /**
     * linearGradient with no start or end runs from the top-left to the bottom-right of the area
     * it fills, and its first stop equals NewBadge.
     */
    val PrimaryGradient   = Brush.linearGradient(listOf(Color(0xFF4D7CFF), Color(0xFF8A5CFF)))
    val ProgressGradient  = Brush.horizontalGradient(listOf(Color(0xFF4D8BFF), Color(0xFF9B6BFF)))
    val ProgressTrack     = Color(0x24FFFFFF)
}
