/*
 * Renders four Compose bodies from one Function3, chosen by the classId byte: a navigation host, a
 * home feed, a strip of recent-query chips, and an audio track panel. The three constructor values
 * carry each body's captured inputs, while invoke receives the GapComposer as arg1 and the Int
 * change flags as arg2. Every body first asks the composer whether it may skip, and if so only
 * calls skipToGroupEnd. Callbacks handed to child screens are cached with
 * rememberedValue/updateRememberedValue and rebuilt only when their captured inputs change. That
 * keeps their identity stable across recompositions.
 */
package ru.elnoto.sleepyowl

import androidx.collection.`IntIntPair$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusRestorerKt
import androidx.compose.ui.layout.`LayoutKt$$ExternalSyntheticLambda0`
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import coil3.`ComponentRegistry$Builder$$ExternalSyntheticLambda0`
import kotlin.UnsignedKt
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.text.RegexKt
import kotlin.uuid.UuidKt
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import okhttp3.internal.ws.WebSocketProtocol
import okio.Utf8
import ru.elnoto.sleepyowl.ui.Screen
import ru.elnoto.sleepyowl.ui.components.AnchoredScroll
import ru.elnoto.sleepyowl.ui.components.ButtonsKt
import ru.elnoto.sleepyowl.ui.components.CardsKt
import ru.elnoto.sleepyowl.ui.components.GridKt
import ru.elnoto.sleepyowl.ui.components.ScrollingKt
import ru.elnoto.sleepyowl.ui.details.DetailsScreenKt
import ru.elnoto.sleepyowl.ui.focus.ScreenFocus
import ru.elnoto.sleepyowl.ui.focus.ScreenFocusKt
import ru.elnoto.sleepyowl.ui.home.HomeRow
import ru.elnoto.sleepyowl.ui.home.HomeRowContent
import ru.elnoto.sleepyowl.ui.home.HomeState
import ru.elnoto.sleepyowl.ui.login.LoginScreenKt
import ru.elnoto.sleepyowl.ui.player.PlayerPanelsKt
import ru.elnoto.sleepyowl.ui.player.PlayerScreenKt
import ru.elnoto.sleepyowl.ui.search.SearchState
import ru.elnoto.sleepyowl.ui.search.SearchViewModel
import ru.elnoto.sleepyowl.ui.series.SeriesScreenKt
import ru.elnoto.sleepyowl.ui.series.SeriesState
import ru.elnoto.sleepyowl.ui.series.SeriesTrayCallback
import ru.elnoto.sleepyowl.ui.series.SeriesViewModel

/**
 * The three captured values are cast to different types in each branch, so a classId paired with
 * values meant for another branch fails with ClassCastException at the first cast.
 */
class MainActivityComposeLambda(val first: Any?, val second: Any?, val third: Any?, val classId: Byte) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * arg0 is read only by branch 1, where it is the AnchoredScroll. Every branch returns Unit
     * except the fallback screen case of branch 0, which returns null.
     */
    override fun invoke(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        // Only 0, 1 and 2 have their own bodies. Any other byte, not just 3, falls through to the
        // audio panel branch.
        when (classId.toInt()) {
            0 -> {
                // Navigation host: shows the screen currently on top of the back stack
                val screen = first as Screen
                val token = second as List<*>
                val auth = third as MainActivity
                val composer = arg1 as GapComposer
                val flags = arg2 as Int
                // The masked flags decide whether this group may be skipped; when shouldExecute
                // says no, the else branch reuses the previous output via skipToGroupEnd.
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // Login is matched by equality while every other case is matched by type. A
                    // Screen that matches none of them reaches the else branch.
                    when {
                        screen == Screen.Login -> {
                            // Each screen case opens a replace group with its own key, so
                            // switching from one screen type to another discards the old subtree
                            // instead of reusing its slots.
                            composer.startReplaceGroup(-2002675935)
                            val changed = composer.changedInstance(token) or composer.changedInstance(auth)
                            var onDone = composer.rememberedValue()
                            // rememberedValue returns Composer.Empty on first composition, so the
                            // callback is built once and then rebuilt only when token or auth is a
                            // different instance.
                            if (changed || onDone === Composer.Empty) {
                                onDone = NavigationAction(2.toByte(), token, auth)
                                composer.updateRememberedValue(onDone)
                            }
                            LoginScreenKt.LoginScreen(onDone as Function0<*>, null, composer, 0)
                            composer.end(false)
                        }
                        screen is Screen.Root -> {
                            composer.startReplaceGroup(-2002672399)
                            val tab = screen.tab
                            val changed = composer.changedInstance(token) or composer.changedInstance(auth)
                            // Remembered values are read by position, so these five callbacks must
                            // be read and written in this same order on every pass or they would
                            // pick up each other's cached objects.
                            var onPlay = composer.rememberedValue()
                            if (changed || onPlay === Composer.Empty) {
                                onPlay = NavigationCallback(1.toByte(), token, auth)
                                composer.updateRememberedValue(onPlay)
                            }
                            val changed1 = composer.changedInstance(auth) or composer.changedInstance(token)
                            var onInfo = composer.rememberedValue()
                            if (changed1 || onInfo === Composer.Empty) {
                                onInfo = NavigationCallback(2.toByte(), token, auth)
                                composer.updateRememberedValue(onInfo)
                            }
                            // The open and back callbacks capture only token, so a new auth
                            // instance does not rebuild them.
                            val changed2 = composer.changedInstance(token)
                            var onOpen = composer.rememberedValue()
                            if (changed2 || onOpen === Composer.Empty) {
                                onOpen = NavigationOpenReference(token, 0.toByte())
                                composer.updateRememberedValue(onOpen)
                            }
                            val changed3 = composer.changedInstance(token)
                            var onBack = composer.rememberedValue()
                            if (changed3 || onBack === Composer.Empty) {
                                onBack = BackStackAction(token, 0.toByte())
                                composer.updateRememberedValue(onBack)
                            }
                            val changed4 = composer.changedInstance(token) or composer.changedInstance(auth)
                            var onSignOut = composer.rememberedValue()
                            if (changed4 || onSignOut === Composer.Empty) {
                                onSignOut = NavigationAction(1.toByte(), token, auth)
                                composer.updateRememberedValue(onSignOut)
                            }
                            // Root is invoked on the captured MainActivity itself, with the tab
                            // taken from the Root screen and the five cached callbacks.
                            auth.Root(tab, onPlay as Function1<*, *>, onInfo as Function1<*, *>, onOpen as Function1<*, *>, onBack as Function0<*>, onSignOut as Function0<*>, composer, 0)
                            composer.end(false)
                        }
                        screen is Screen.Items -> {
                            composer.startReplaceGroup(-2002651084)
                            val changed = composer.changedInstance(token)
                            var onOpen = composer.rememberedValue()
                            if (changed || onOpen === Composer.Empty) {
                                onOpen = NavigationItemReference(token, 0.toByte())
                                composer.updateRememberedValue(onOpen)
                            }
                            // The trailing 8 is the change-flag argument for the callee, passed
                            // the same way to the Details, Series and Person screens.
                            Utf8.ItemsScreen(screen, onOpen as Function1<*, *>, null, composer, 8)
                            composer.end(false)
                        }
                        screen is Screen.Detail -> {
                            composer.startReplaceGroup(-2002648490)
                            val changed = composer.changedInstance(token)
                            var onOpen = composer.rememberedValue()
                            if (changed || onOpen === Composer.Empty) {
                                onOpen = NavigationOpenReference(token, 1.toByte())
                                composer.updateRememberedValue(onOpen)
                            }
                            DetailsScreenKt.DetailsScreen(screen, onOpen as Function1<*, *>, null, composer, 8)
                            composer.end(false)
                        }
                        screen is Screen.Series -> {
                            composer.startReplaceGroup(-2002645835)
                            val changed = composer.changedInstance(token)
                            var onOpen = composer.rememberedValue()
                            if (changed || onOpen === Composer.Empty) {
                                onOpen = NavigationOpenReference(token, 2.toByte())
                                composer.updateRememberedValue(onOpen)
                            }
                            SeriesScreenKt.SeriesScreen(screen, onOpen as Function1<*, *>, null, composer, 8)
                            composer.end(false)
                        }
                        screen is Screen.Person -> {
                            composer.startReplaceGroup(-2002643211)
                            val changed = composer.changedInstance(token)
                            var onOpen = composer.rememberedValue()
                            if (changed || onOpen === Composer.Empty) {
                                onOpen = NavigationItemReference(token, 1.toByte())
                                composer.updateRememberedValue(onOpen)
                            }
                            WebSocketProtocol.PersonScreen(screen, onOpen as Function1<*, *>, null, composer, 8)
                            composer.end(false)
                        }
                        screen is Screen.Player -> {
                            composer.startReplaceGroup(-2002640330)
                            val changed = composer.changedInstance(token) or composer.changedInstance(auth)
                            var onClose = composer.rememberedValue()
                            if (changed || onClose === Composer.Empty) {
                                // NavigationFinishReference is built with byte 0 here and byte 1
                                // in the Tour case, so one class serves both close actions.
                                onClose = NavigationFinishReference(0.toByte(), token, auth)
                                composer.updateRememberedValue(onClose)
                            }
                            val changed1 = composer.changedInstance(token)
                            var onBack = composer.rememberedValue()
                            if (changed1 || onBack === Composer.Empty) {
                                onBack = BackStackCallback(token, 0.toByte())
                                composer.updateRememberedValue(onBack)
                            }
                            val changed2 = composer.changedInstance(token)
                            var onNext = composer.rememberedValue()
                            if (changed2 || onNext === Composer.Empty) {
                                // Unlike the other callbacks this one is a two-argument function,
                                // matching the onNext parameter of PlayerScreen.
                                onNext = `LayoutKt$$ExternalSyntheticLambda0`(token, 1.toByte())
                                composer.updateRememberedValue(onNext)
                            }
                            // The two nulls leave optional parameters at their defaults, and the
                            // final 8 and 48 are the two change-flag words for this wider
                            // parameter list.
                            PlayerScreenKt.PlayerScreen(screen, onClose as Function0<*>, onBack as Function1<*, *>, onNext as Function2<*, *, *>, null, null, composer, 8, 48)
                            composer.end(false)
                        }
                        screen is Screen.License -> {
                            composer.startReplaceGroup(-2002629723)
                            // License needs no callbacks, so nothing is remembered in this group.
                            Utf8.LicenseScreen(screen, composer, 0)
                            composer.end(false)
                        }
                        screen is Screen.Tour -> {
                            composer.startReplaceGroup(-2002627650)
                            val changed = composer.changedInstance(token) or composer.changedInstance(auth)
                            var onClose = composer.rememberedValue()
                            if (changed || onClose === Composer.Empty) {
                                onClose = NavigationFinishReference(1.toByte(), token, auth)
                                composer.updateRememberedValue(onClose)
                            }
                            Utf8.TourScreen(0, onClose as Function0<*>, composer, 0)
                            composer.end(false)
                        }
                        else -> {
                            // The group is opened and closed empty so the composer's group
                            // structure stays balanced before the call below, after which invoke
                            // returns null instead of Unit.
                            composer.startReplaceGroup(-2002676143)
                            composer.end(false)
                            `OkHttpClient$$ExternalSyntheticBUOutline0`.`m$2`()
                            return null
                        }
                    }
                } else {
                    // Skipping keeps the previously emitted screen and its remembered callbacks
                    // untouched.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                // Home feed: featured card with the continue grid, then the content rows
                val section = first as Function1<*, *>
                val anchor = second as ScreenFocus
                val home = third as MutableState<*>
                val scrollAnchor = arg0 as AnchoredScroll
                val composer = arg1 as GapComposer
                var flags = arg2 as Int
                // When the caller left the bits for arg0 unset, they are filled in here. For
                // example, flags 0 with an unchanged scrollAnchor becomes 2, and a changed one
                // becomes 4.
                if ((flags and 6) == 0) {
                    flags = flags or if (composer.changed(scrollAnchor)) 4 else 2
                }
                // Skipping is allowed only when the masked value is 18, meaning arg0 was reported
                // unchanged (2) together with bit 16. With flags 2 from the example above, 2 and
                // 0x13 is 2, so the body runs.
                if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
                    // The $default mask 5 marks the first and third padding arguments as defaults,
                    // leaving 44 above and 200 below. The column fills the screen, scrolls with
                    // the anchor's ScrollState and is anchored to scrollAnchor.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(ImageKt.`verticalScroll$default`(ScrollingKt.anchorViewport(SizeKt.FillWholeMaxSize,
                            scrollAnchor), scrollAnchor.scroll as ScrollState), 0.0f, 44.0f, 0.0f, 200.0f, 5)
                    // Children of the feed column are spaced 8 apart and aligned to the start
                    // edge.
                    val arrangement = Arrangement.SpacedAligned(8.0f, true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte()))
                    val horizontal = Alignment.Start
                    val columnPolicy = ColumnKt.columnMeasurePolicy(arrangement, horizontal, composer, 6)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = UnsignedKt.materializeModifier(composer, modifier)
                    // A layout node is emitted by hand: a new one is created on first insertion,
                    // otherwise the existing node is reused. Its measure policy, composition
                    // locals, key hash and modifier are then written through Updater.
                    composer.startReusableNode()
                    val inserting = composer.inserting
                    val nodeFactory = LayoutNode.Constructor
                    if (inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater.set_impl(composer, localMap, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    Updater.set_impl(composer, keyHash, setKeyHash)
                    // Reconciliation runs after the key hash and before the modifier, matching the
                    // order in which the node expects these updates.
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.SetModifier
                    Updater.set_impl(composer, materialized, setModifier)
                    // The featured block is drawn only when HomeState has a featured item.
                    val featured = (home.value as HomeState).featured
                    if (featured == null) {
                        // The null and non-null cases use adjacent group keys, so a featured item
                        // appearing or disappearing replaces this group rather than patching it.
                        composer.startReplaceGroup(623564786)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(623564787)
                        // The featured block is its own column anchored to scrollAnchor, so it
                        // takes part in anchored scrolling like each content row below.
                        val featuredModifier = ScrollingKt.anchoredRow(Modifier, scrollAnchor)
                        val featuredPolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top, horizontal, composer, 0)
                        val featuredKeyHash = composer.compositeKeyHashCode.hashCode()
                        val featuredLocalMap = composer.currentCompositionLocalScope()
                        val featuredMaterialized = UnsignedKt.materializeModifier(composer, featuredModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeFactory)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, featuredPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, featuredLocalMap, setLocals)
                        `IntIntPair$$ExternalSyntheticOutline0`.m(featuredKeyHash, composer, setKeyHash, composer)
                        Updater.set_impl(composer, featuredMaterialized, setModifier)
                        // The title string is passed as given, with continueCount from the current
                        // HomeState as its count.
                        GridKt.SectionTitle("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440",
                                (home.value as HomeState).continueCount, null, composer, 6)
                        // Mask 4 marks only the third padding argument as default, giving 60 at
                        // the start, 13 on top and 14 below. The focus restorer lets focus return
                        // to the last focused child when the row is re-entered.
                        val rowModifier = FocusRestorerKt.focusRestorer(OffsetKt.`padding_qDBjuR0$default`(Modifier,
                                60.0f, 13.0f, 0.0f, 14.0f, 4), FocusRequester.Default)
                        // The featured card and the continue grid sit side by side in this row,
                        // spaced 16 apart and top aligned.
                        val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.SpacedAligned(16.0f, true,
                                `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())), Alignment.Top, composer, 6)
                        val rowKeyHash = composer.compositeKeyHashCode.hashCode()
                        val rowLocalMap = composer.currentCompositionLocalScope()
                        val rowMaterialized = UnsignedKt.materializeModifier(composer, rowModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeFactory)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, rowLocalMap, setLocals)
                        `IntIntPair$$ExternalSyntheticOutline0`.m(rowKeyHash, composer, setKeyHash, composer)
                        Updater.set_impl(composer, rowMaterialized, setModifier)
                        // changed compares by equality here, so the open callback is rebuilt
                        // whenever section or the featured item differs from the last pass.
                        val changed = composer.changed(section) or composer.changed(featured)
                        var onOpen = composer.rememberedValue()
                        if (changed || onOpen === Composer.Empty) {
                            onOpen = `ComponentRegistry$Builder$$ExternalSyntheticLambda0`(section, featured, 19.toByte())
                            composer.updateRememberedValue(onOpen)
                        }
                        CardsKt.FeaturedCard(featured, onOpen as Function0<*>,
                                ScreenFocusKt.remembered(Modifier, anchor, featured.key, true), composer, 0)
                        // ContinueGrid receives the whole HomeState plus the same anchor and
                        // section used by the rest of the feed.
                        UuidKt.ContinueGrid(home.value as HomeState, anchor, section, composer, 0)
                        // The three ends close, in order, the row node, the featured column node
                        // and the featured replace group. The two node ends pass true and the
                        // group end passes false.
                        composer.end(true)
                        composer.end(true)
                        composer.end(false)
                    }
                    // All content rows share one replace group that is closed after the loop.
                    composer.startReplaceGroup(2098347306)
                    for (row: HomeRow in (home.value as HomeState).rows) {
                        // Each row gets a movable group keyed by row.key, so its remembered
                        // content follows the row when rows are reordered, inserted or removed.
                        composer.startMovableGroup(2098348714, row.key)
                        val title = row.title
                        val count = row.count
                        val contentModifier = ScrollingKt.anchoredRow(Modifier, scrollAnchor)
                        // The content lambda is rebuilt when the row, section, anchor or the home
                        // state holder changes. All four are captured by HomeRowContent.
                        val changed = composer.changed(row) or composer.changed(section) or composer.changed(anchor) or
                                composer.changed(home)
                        var content = composer.rememberedValue()
                        if (changed || content === Composer.Empty) {
                            val rowContent = HomeRowContent(row, section, anchor, home, 0.toByte())
                            composer.updateRememberedValue(rowContent)
                            content = rowContent
                        }
                        // ContentRow receives the row's title and count, a modifier anchored to
                        // scrollAnchor, and the cached content lambda.
                        GridKt.ContentRow(title, count, contentModifier, content as Function1<*, *>, composer, 0)
                        composer.end(false)
                    }
                    // This end closes the rows group, and the one after it closes the outer column
                    // node.
                    composer.end(false)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                // Chips for the recent search queries
                val state = first as SearchState
                val vm = second as SearchViewModel
                val anchor = third as ScreenFocus
                val composer = arg1 as GapComposer
                val flags = arg2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // One chip is emitted per recent query in list order, and an empty list emits
                    // nothing.
                    state.recentQueries.forEachIndexed { index, item ->
                        val query = item as String
                        // The click callback captures the view model and the query string. It is
                        // rebuilt when the view model is a new instance or the query text differs.
                        val changed = composer.changedInstance(vm) or composer.changed(query)
                        var onClick = composer.rememberedValue()
                        if (changed || onClick === Composer.Empty) {
                            onClick = `ComponentRegistry$Builder$$ExternalSyntheticLambda0`(vm, query, 22.toByte())
                            composer.updateRememberedValue(onClick)
                        }
                        // The focus key comes from the position, not the text, so the first chip
                        // is always "rq/0" even after the list changes.
                        val focusKey = "rq/$index"
                        // The chip is drawn with false as its second argument, and 48 appears as
                        // both trailing change-flag words.
                        ButtonsKt.Chip_FV1VA1c(query, false, onClick as Function0<*>,
                                ScreenFocusKt.remembered(Modifier, anchor, focusKey, false), null,
                                null, composer, 48, 48)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // Audio track choice panel of the series tray
                val state = first as SeriesState
                val anchor = second as FocusRequester
                val vm = third as SeriesViewModel
                val composer = arg1 as GapComposer
                val flags = arg2 as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // toChoices combines the track list with the selected track to build the
                    // panel's entries.
                    val choices = RegexKt.toChoices(state.audio, state.selectedAudio)
                    // The select callback captures both the view model and the state. A new state
                    // value rebuilds it, so the callback always sees the current selection.
                    val changed = composer.changedInstance(vm) or composer.changed(state)
                    var onSelect = composer.rememberedValue()
                    if (changed || onSelect === Composer.Empty) {
                        onSelect = SeriesTrayCallback(vm, state, 1.toByte())
                        composer.updateRememberedValue(onSelect)
                    }
                    // The captured FocusRequester is handed to the panel along with the choices
                    // and the cached callback.
                    PlayerPanelsKt.PanelList(choices, anchor, onSelect as Function1<*, *>, composer, 48)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
