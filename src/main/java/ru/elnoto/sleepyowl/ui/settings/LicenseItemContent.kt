/*
 * Renders each string in a fixed list as one lazy-list item in small, secondary body text.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.elnoto.sleepyowl.ui.theme.AppColors
import ru.elnoto.sleepyowl.ui.theme.AppType

internal class LicenseItemContent(private val items: List<String>) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Width is capped at 720 dp, and a 10 dp bottom padding separates entries; 11.5 sp text on
        // a 17 sp line height spaces the lines apart.
        BasicText(
            text = items[index],
            modifier = Modifier
                .widthIn(max = 720.dp)
                .padding(bottom = 10.dp),
            style = AppType.Body.copy(
                color = AppColors.TextSecondary,
                fontSize = 11.5.sp,
                lineHeight = 17.sp,
            ),
        )
    }
}
