/*
 * Defines the app's text styles, mostly by copying a few base styles so each one changes only the
 * fields it names and inherits the rest. Onest styles come from Base, Hero or Section. Monospace
 * styles come from MonoBase, mostly through MonoCount. Colours come from AppColors and font
 * families from AppFonts.
 */
package ru.elnoto.sleepyowl.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Typographic scale.
 */
object AppType {
    // Shared Onest base; unset weight and letter spacing stay at their defaults.
    private val Base = TextStyle(
        color = AppColors.Text,
        fontFamily = AppFonts.Onest,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
    )
    private val MonoBase = Base.copy(fontFamily = AppFonts.Mono)

    val Hero = TextStyle(
        fontFamily = AppFonts.Onest,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 30.sp,
        letterSpacing = (-0.02).em,
        color = AppColors.Text,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
    )
    /**
     * Keeps Hero's ExtraBold weight and em tracking, so the spacing scales with size: -0.02em is
     * -0.6sp at 30sp and -0.8sp at 40sp.
     */
    val Display = Hero.copy(fontSize = 40.sp)

    val Section = TextStyle(
        fontFamily = AppFonts.Onest,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp,
        color = AppColors.Text,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
    )

    val CardTitle = Section.copy(fontWeight = FontWeight.Bold, fontSize = 13.sp)
    val PosterTitle = Section.copy(fontWeight = FontWeight.SemiBold, fontSize = 11.5.sp)
    /**
     * Only style that sets lineHeight; Trim.Both drops the added space above the first line and
     * below the last, so the 16sp height widens only the gaps between lines.
     */
    val Body = Base.copy(fontSize = 11.sp, color = AppColors.TextMuted, lineHeight = 16.sp)
    val BodyLarge = Base.copy(color = Color(0xFFD9DCEC), fontSize = 13.sp)
    val Button = Section.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    val Rail = Section.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)

    val MonoCount = MonoBase.copy(
        fontSize = 10.sp,
        color = AppColors.TextFaint,
    )
    val MonoCaption = MonoCount.copy(color = AppColors.TextDim, fontSize = 9.sp)
    val MonoMeta = MonoCount.copy(color = AppColors.TextSecondary, fontSize = 9.5.sp)
    /**
     * Tracking is in em, so 0.12em at 10sp adds 1.2sp between letters.
     */
    val MonoLabel = MonoCount.copy(
        color = AppColors.Accent,
        letterSpacing = 0.12.em,
        fontSize = 10.sp,
    )
    /**
     * Built from MonoBase rather than MonoCount, so it keeps Base's Text colour instead of
     * TextFaint.
     */
    val MonoBadge = MonoBase.copy(
        fontSize = 8.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.06.em,
    )
    val Clock = MonoCount.copy(fontSize = 13.sp, color = AppColors.TextMuted)
}
