/*
 * Groups the bundled font files into two families, so a TextStyle gets the file that matches its
 * requested weight. Onest covers Normal through ExtraBold, while Mono has no Bold or ExtraBold
 * file.
 */
package ru.elnoto.sleepyowl.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import ru.elnoto.sleepyowl.R

/** All typefaces ship bundled in res/font/. */
object AppFonts {
    val Onest = FontFamily(
        Font(R.font.onest_400, FontWeight.Normal),
        Font(R.font.onest_500, FontWeight.Medium),
        Font(R.font.onest_600, FontWeight.SemiBold),
        Font(R.font.onest_700, FontWeight.Bold),
        Font(R.font.onest_800, FontWeight.ExtraBold),
    )

    val Mono = FontFamily(
        Font(R.font.jetbrains_mono_400, FontWeight.Normal),
        Font(R.font.jetbrains_mono_500, FontWeight.Medium),
        Font(R.font.jetbrains_mono_600, FontWeight.SemiBold),
    )
}
