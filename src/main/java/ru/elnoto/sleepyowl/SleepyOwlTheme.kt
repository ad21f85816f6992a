package ru.elnoto.sleepyowl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.elnoto.sleepyowl.ui.theme.AppColors

/** The app's dark backdrop under every screen; colours and type come from AppColors and AppType. */
@Composable
fun SleepyOwlTheme(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AppColors.Background)) {
        content()
    }
}
