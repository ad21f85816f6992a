/*
 * Calls the AccountSection composable on the given composer with the view model, focus holder,
 * provider callback and two other callbacks captured at construction. The flags come from
 * Updater.updateChangedFlags, not from the incoming int.
 */
package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus

/**
 * `$changed` is only a constructor parameter and is not kept. The stored `$$changed` byte picks
 * the branch in invoke.
 */
class AccountSectionLambda(
	private val `$model`: SettingsViewModel,
	private val `$focus`: ScreenFocus,
	private val `$provider`: (String) -> Unit,
	private val `$onSignOut`: () -> Unit,
	private val `$onAk`: () -> Unit,
	`$changed`: Int,
	private val `$$changed`: Byte
) : Function2<GapComposer, Int, Unit> {
	override fun invoke(p1: GapComposer, p2: Int) {
		when (this.`$$changed`.toInt()) {
			0 -> AccountSection(
				`$model`,
				`$focus`,
				`$provider`,
				`$onSignOut`,
				`$onAk`,
				p1,
				Updater.updateChangedFlags(0b0001 or 0b1000)
			)

			else -> AccountSection(
				`$model`,
				`$focus`,
				`$provider`,
				`$onSignOut`,
				`$onAk`,
				p1,
				Updater.updateChangedFlags(0b0001 or 0b1000)
			)
		}
	}
}
