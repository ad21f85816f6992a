package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.ui.graphics.Color
import ru.elnoto.sleepyowl.ui.theme.AppColors

/** Разделы настроек в порядке левой колонки: заголовок и цвет точки. */
enum class Section(val title: String, val dot: Color) {
    Account("Аккаунт", AppColors.Accent),
    Playback("Воспроизведение", AppColors.Green),
    Languages("Языки", AppColors.Blue),
    Subtitles("Субтитры", AppColors.Yellow),
    About("О приложении", AppColors.Pink),
    Debug("Отладка", AppColors.Orange),
}
