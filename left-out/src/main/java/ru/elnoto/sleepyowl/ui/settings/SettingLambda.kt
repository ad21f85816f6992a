package ru.elnoto.sleepyowl.ui.settings

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl

/**
 * A synthetic wrapper class used to implement function types with lambda expressions inside composable functions in the Compose compiler
 */
class SettingLambda(
	private val `$title`: String,
	private val `$subtitle`: String?,
	private val `$content`: ComposableLambdaImpl,
	`$$changed`: Int
) : Function2<GapComposer, Int, Unit> {
	/**
	 * Only the low 16 bits of the flags are kept. Converting back with toInt sign-extends bit 15.
	 */
	private val `$$changed`: Short

	init {
		this.`$$changed` = `$$changed`.toShort()
	}

	override fun invoke(p1: GapComposer, p2: Int) {
		// p2 is ignored. Bit 0 is ORed into the stored flags before they go to Setting.
		Setting(
			title = `$title`,
			subtitle = `$subtitle`,
			content = `$content`,
			p1,
			Updater.updateChangedFlags(0b0001 or this.`$$changed`.toInt())
		)
	}
}
