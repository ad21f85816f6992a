/*
 * Packs the arguments of one of two composable bodies into a function of composer and change
 * flags, and classId picks which body runs. Variant 0 passes its captured details values to
 * DetailsScreenKt.Hero. Variant 1 builds a scrolling column layout node by hand and fills it with
 * the settings section held in a MutableState. Both variants share the same seven fields but store
 * different types in them, so invoke must cast each field the way the matching constructor filled
 * it.
 */
package ru.elnoto.sleepyowl.ui.details

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusRestorerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import kotlin.Function1
import kotlin.Function2
import kotlin.Unit
import kotlin.UnsignedKt
import kotlin.jvm.functions.Function0
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.settings.Section
import ru.elnoto.sleepyowl.ui.settings.SettingsScreenKt
import ru.elnoto.sleepyowl.ui.settings.`SettingsScreenKt$$ExternalSyntheticLambda29`
import ru.elnoto.sleepyowl.ui.settings.SettingsViewModel

/**
 * classId is 0 from the details constructor and 1 from the settings constructor. invoke treats any
 * value other than 0 as the settings variant.
 */
class `DetailsScreenKt$$ExternalSyntheticLambda11` private constructor(
    private val classId: Int,
    private val model: Any?,
    private val state: Any?,
    private val focus: ScreenFocus,
    private val viewModel: Any?,
    private val function: Function1<Any?, Any?>,
    private val modifier: Any?,
) : Function2<Any?, Any?, Any?> {

    constructor(
        model: DetailsModel,
        state: DetailsState,
        focus: ScreenFocus,
        model1: DetailsViewModel,
        function: Function1<Any?, Any?>,
        modifier: Modifier,
        i: Int,
    ) : this(0, model, state, focus, model1, function, modifier)

    /**
     * Stores the arguments out of order: function1 goes into state, function2 into viewModel and
     * the section state into modifier. invoke reads them back from those same slots.
     */
    constructor(
        model: SettingsViewModel,
        focus: ScreenFocus,
        function: Function1<Any?, Any?>,
        function1: Function0<Any?>,
        function2: Function0<Any?>,
        state: MutableState<*>,
    ) : this(1, model, function1, focus, function2, function, state)

    /**
     * p1 is always the composer. p2 holds the change flags and only the settings variant reads it.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                val model = model as DetailsModel
                val state = state as DetailsState
                val model1 = viewModel as DetailsViewModel
                val modifier = modifier as Modifier
                val composer = p1 as GapComposer
                // The details variant does not read its flags from p2. It passes a fixed value
                // through Updater.updateChangedFlags instead.
                val updateChangedFlags = Updater.updateChangedFlags(4097)
                DetailsScreenKt.Hero(model, state, focus, model1, function, modifier, composer, updateChangedFlags)
                return unit
            }
            else -> {
                val model = model as SettingsViewModel
                // In this branch the local function is the first Function0 from the constructor,
                // not the Function1 field. That field is read later as function2.
                val function = state as Function0<Any?>
                val function1 = viewModel as Function0<Any?>
                val state: State<*> = modifier as MutableState<*>
                val composer = p1 as GapComposer
                val intValue = p2 as Int
                // The low two bits of p2 decide whether the body runs. For example, p2 = 2 passes
                // false as the second argument and p2 = 3 passes true. When shouldExecute refuses,
                // skipToGroupEnd keeps the content emitted earlier.
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // The modifier fills the available space, restores focus through
                    // FocusRequester.Default inside a focus group and scrolls vertically with a
                    // remembered scroll state. It then pads by 40, 6, 60 and 60. The padding comes
                    // after the scroll, so it lies inside the scrolled area.
                    val modifier = OffsetKt.padding_qDBjuR0(
                        ImageKt.`verticalScroll$default`(
                            ImageKt.focusGroup(FocusRestorerKt.focusRestorer(SizeKt.FillWholeMaxSize, FocusRequester.Default)),
                            ImageKt.rememberScrollState(composer)
                        ),
                        40.0f, 6.0f, 60.0f, 60.0f
                    )
                    // Children are spaced 26 apart and aligned to the start edge.
                    val policy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                        Arrangement.SpacedAligned(26.0f, true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())),
                        Alignment.Companion.Start, composer, 6
                    )
                    // The key hash, composition locals and materialized modifier are collected
                    // before the node is opened, so they can be written into it right after.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                    val modifier1 = UnsignedKt.materializeModifier(composer, modifier)
                    // A new LayoutNode is created only while the composer is inserting. On
                    // recomposition the existing node is reused. The setters below update
                    // whichever node this step produced, so they must come after it.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier1, ComposeUiNode.Companion.SetModifier)
                    // Content of the currently selected settings section
                    val ordinal = (state.value as Section).ordinal
                    val focus = focus
                    val function2 = this.function
                    // Each section has its own replace group key, so switching sections replaces
                    // the group's contents instead of updating the previous section in place.
                    // Ordinal 0 shows playback, 1 languages, 2 subtitles, 3 account and 4 about.
                    when (ordinal) {
                        0 -> {
                            composer.startReplaceGroup(-74030762)
                            SettingsScreenKt.PlaybackSection(model, focus, composer, 8)
                            composer.end(false)
                        }
                        1 -> {
                            composer.startReplaceGroup(-74028329)
                            SettingsScreenKt.LanguagesSection(model, focus, composer, 8)
                            composer.end(false)
                        }
                        2 -> {
                            composer.startReplaceGroup(-74025865)
                            SettingsScreenKt.SubtitlesSection(model, focus, composer, 8)
                            composer.end(false)
                        }
                        3 -> {
                            composer.startReplaceGroup(-74023434)
                            // Only the account section receives all three callbacks: the Function1
                            // and both Function0 values.
                            SettingsScreenKt.AccountSection(model, focus, function2, function, function1, composer, 8)
                            composer.end(false)
                        }
                        4 -> {
                            composer.startReplaceGroup(-74020133)
                            SettingsScreenKt.AboutSection(model, focus, function2, composer, 8)
                            composer.end(false)
                        }
                        5 -> {
                            composer.startReplaceGroup(-74017425)
                            // Ordinal 5 shows a single Setting with fixed title and description
                            // text. Its trailing content is a remembered composable lambda built
                            // from the Function1 callback and focus.
                            SettingsScreenKt.Setting(
                                "\u0420\u0435\u0436\u0438\u043c \u043e\u0431\u0445\u043e\u0434\u0430",
                                "\u041f\u0440\u043e\u0438\u0433\u0440\u044b\u0432\u0430\u0435\u0442 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043b\u0435\u043d\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a \u0444\u0430\u0439\u043b\u043e\u0432 \u0441\u043e \u0432\u0441\u0435\u043c\u0438 \u0444\u043e\u0440\u043c\u0430\u0442\u0430\u043c\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430: \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0434\u0432\u0438\u0436\u043a\u043e\u0432.",
                                Expect_jvmKt.rememberComposableLambda(
                                    -741703652,
                                    `SettingsScreenKt$$ExternalSyntheticLambda29`(function2, focus, 0.toByte()),
                                    composer
                                ),
                                composer,
                                438
                            )
                            composer.end(false)
                        }
                        else -> {
                            // Any other ordinal opens and closes an empty group, calls
                            // OkHttpClient$$ExternalSyntheticBUOutline0.m$2 and returns null
                            // instead of Unit.
                            composer.startReplaceGroup(-74032093)
                            composer.end(false)
                            `OkHttpClient$$ExternalSyntheticBUOutline0`.`m$2`()
                            return null
                        }
                    }
                    // Closes the layout node opened by startReusableNode once the section content
                    // has been emitted.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
