package ru.elnoto.sleepyowl.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppFonts
import ru.elnoto.sleepyowl.ui.theme.AppType

@Composable
fun DebugText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    color: Color = AppColors.Text,
    fontFamily: FontFamily? = AppFonts.Onest,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = AppType.BodyLarge.copy(
            color = color,
            fontSize = fontSize,
            fontWeight = null,
            fontFamily = fontFamily,
            lineHeight = lineHeight
        ),
        maxLines = maxLines
    )
}
