/*
 * Calls one settings section composable with the captured view model and focus, picked by the byte
 * given at construction: 0 is playback, 1 is subtitles, and 2 or any other value is languages.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

class SettingsSectionLambda(
	private val `$model`: SettingsViewModel,
	private val `$focus`: ScreenFocus,
	`$changed`: Int,
	private val `$$changed`: Byte
) : Function2<GapComposer, Int, Unit> {
	override fun invoke(p1: GapComposer, p2: Int) {
		when (this.`$$changed`.toInt()) {
			// Each section gets flags from Updater.updateChangedFlags rather than the caller's
			// int.
			0 -> PlaybackSection(`$model`, `$focus`, p1, Updater.updateChangedFlags(0b0001 or 0b1000))
			1 -> SubtitlesSection(`$model`, `$focus`, p1, Updater.updateChangedFlags(0b0001 or 0b1000))
			2 -> LanguagesSection(`$model`, `$focus`, p1, Updater.updateChangedFlags(0b0001 or 0b1000))
			else -> LanguagesSection(`$model`, `$focus`, p1, Updater.updateChangedFlags(0b0001 or 0b1000))
		}
	}
}
