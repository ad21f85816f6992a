/*
 * Routes one two-argument call to one of eighteen behaviours chosen by a stored byte tag, so a
 * single Function2 class can stand in for many small callbacks. Each constructor stores a tag and
 * one captured value, and invoke casts that value and both arguments to the types its branch
 * expects. The branches cover remember-observer release, scroll actions, alignment, grid spans,
 * snapshot change handling, saveable lists, modifier folding, flow context checks and several
 * composable bodies. No state is shared between instances; a branch is only valid when the
 * captured value and the arguments match its casts, or invoke throws ClassCastException.
 */
package androidx.compose.runtime

import _COROUTINE.ArtificialStackFramesUnsafe
import androidx.collection.MutableScatterSet
import androidx.compose.foundation.gestures.`AbstractScrollableNode$setScrollSemanticsActions$1$1`
import androidx.compose.foundation.gestures.ScrollableNode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListStateKt
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridSpanLayoutProvider
import androidx.compose.runtime.collection.ScatterSetWrapper
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.runtime.snapshots.StateObjectImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.ComposedModifier
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusRestorerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation3.scene.SceneStateKt
import androidx.tracing.Trace
import coil3.`ImageLoader$Builder$$ExternalSyntheticLambda1`
import kotlin.UnsignedKt
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.AwaitKt
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import ru.elnoto.sleepyowl.`AppModuleKt$$ExternalSyntheticLambda0`
import ru.elnoto.sleepyowl.MainActivity
import ru.elnoto.sleepyowl.`MainActivity$$ExternalSyntheticLambda1`
import ru.elnoto.sleepyowl.`MainActivity$onCreate$1$1$1`
import ru.elnoto.sleepyowl.ui.library.LibraryContent
import ru.elnoto.sleepyowl.ui.library.LibraryScreenKt
import ru.elnoto.sleepyowl.ui.menu.WatchMenuKt
import ru.elnoto.sleepyowl.ui.search.SearchGroup
import ru.elnoto.sleepyowl.ui.search.SearchState
import ru.elnoto.sleepyowl.ui.shell.ShellKt
import ru.elnoto.sleepyowl.ui.theme.AppType

class `ComposerKt$$ExternalSyntheticLambda0` : Function2<Any?, Any?, Any?> {
    /**
     * Selects the branch in invoke; tags 0 to 17 have their own branches and any other tag falls
     * through to the final else branch.
     */
    val classId: Byte
    /**
     * The one captured object each branch casts to its own type, for example a
     * RememberEventDispatcher for tag 0 or a Recomposer for tag 5.
     */
    val value: Any?

    constructor(content: MovableContent<*>, value: Any?) {
        // The MovableContent argument is not stored; only value is kept, and the tag is fixed at 4
        // so invoke runs the movable-content body.
        classId = 4
        this.value = value
    }

    constructor(value: Any?, classId: Byte) {
        this.classId = classId
        this.value = value
    }

    /**
     * The Int argument is ignored; this constructor differs from the two-argument one only in its
     * signature.
     */
    constructor(value: Any?, ignored: Int, classId: Byte) {
        this.classId = classId
        this.value = value
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val dispatcher = value as RememberEventDispatcher
                // A node lifecycle callback is recorded both in the lazily created releasing set
                // and in the leaving list, so the dispatcher sees it through both paths.
                if (p2 is ComposeNodeLifecycleCallback) {
                    var releasing = dispatcher.releasing
                    if (releasing == null) {
                        releasing = MutableScatterSet()
                        dispatcher.releasing = releasing
                    }
                    releasing.plusAssign(p2)
                    dispatcher.leaving.add(p2)
                }
                // These checks are independent ifs, not else-ifs, so an object that is several of
                // these types gets each matching treatment.
                if (p2 is GapRememberObserverHolder) dispatcher.forgetting(p2)
                if (p2 is RecomposeScopeImpl) p2.release()
                return kotlin.Unit
            }
            1 -> {
                val node = value as ScrollableNode
                val lf = p1 as Float
                val rf = p2 as Float
                // Starts the scroll-by work in the node's own coroutine scope and returns true at
                // once, without waiting for the scroll to finish; the two Float arguments are the
                // x and y amounts.
                AwaitKt.`launch$default`(
                    node.coroutineScope,
                    null,
                    `AbstractScrollableNode$setScrollSemanticsActions$1$1`(node, lf, rf, null),
                    3
                )
                return true
            }
            2 -> {
                val alignment = value as BiasAlignment
                val space = p1 as IntSize
                val direction = p2 as LayoutDirection
                // Aligns a zero-sized box inside the given space, so the result is the offset
                // where the alignment bias places a point; for a centre bias in a 100 by 40 space
                // this gives about (50, 20).
                return IntOffset(alignment.align_KFBX0sM(0L, space.packedValue, direction))
            }
            3 -> {
                val spanLambda = value as `AppModuleKt$$ExternalSyntheticLambda0`
                val scope = p1 as LazyGridSpanLayoutProvider.LazyGridItemSpanScopeImpl
                // Delegates the span choice to the captured lambda and returns its GridItemSpan
                // unchanged.
                return spanLambda.invoke(scope) as GridItemSpan
            }
            4 -> {
                val content = value
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The low bit of changed goes in as the first argument, and the second is whether
                // the low two bits differ from 2; changed = 2 gives (0, false) and changed = 3
                // gives (1, true). If shouldExecute returns false, the group is skipped.
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    SceneStateKt.`_lambda$_51699941`.invoke(content, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            5 -> {
                val recomposer = value as Recomposer
                val changes = p1 as Set<Any>
                var continuation: Any? = null
                synchronized(recomposer.stateLock) {
                    // Change sets arriving while the recomposer is below Idle are dropped and no
                    // continuation is derived.
                    if (recomposer._state.value >= Recomposer.State.Idle) {
                        val snapshotInvalidations = recomposer.snapshotInvalidations
                        // Only state objects that were read in composition invalidate it
                        if (changes is ScatterSetWrapper<Any>) {
                            changes.set.forEach { element ->
                                if (element !is StateObjectImpl || element.`isReadIn_h_f27i8$runtime`(1)) {
                                    snapshotInvalidations.add(element)
                                }
                            }
                        } else {
                            for (element in changes) {
                                if ((element is StateObjectImpl) && !element.`isReadIn_h_f27i8$runtime`(1)) continue
                                snapshotInvalidations.add(element)
                            }
                        }
                        // Computed while stateLock is held, because the recomposer state it reads
                        // is guarded by that lock.
                        continuation = recomposer.deriveStateLocked()
                    }
                }
                // The continuation is resumed after the synchronized block, so stateLock is not
                // held while the waiting coroutine is resumed.
                if (continuation != null) {
                    (continuation as CancellableContinuationImpl<Unit>).resumeWith(Result.success(kotlin.Unit))
                }
                return kotlin.Unit
            }
            6 -> {
                val manager = value as SingleSubscriptionSnapshotFlowManager
                val changes = p1 as Set<Any?>
                var channel: SendChannel<Unit>? = null
                // The watch set, the sole watched object and the channel are read under the same
                // lock, so they form one consistent view; only the send happens outside it.
                synchronized(manager.`isRunning$delegate`) {
                    val watchSet = manager.watchSet
                    // With no watch set, exactly one object is watched; otherwise any overlap
                    // between the change set and the watch set triggers a send.
                    if (watchSet == null) {
                        if (changes.contains(manager.soleWatchedObject)) {
                            channel = manager.subscribedChannel
                        }
                    } else {
                        if (watchSet.any { changes.contains(it) }) {
                            channel = manager.subscribedChannel
                        }
                    }
                }
                // trySend does not suspend, so a notification that cannot be delivered at once is
                // not waited for; nothing is sent when no watched object changed.
                channel?.trySend_JP2dKIU(kotlin.Unit)
                return kotlin.Unit
            }
            7 -> {
                val save = value as Function2<Any?, Any?, Any?>
                val holder = p1 as SaveableHolder
                // The wrapped save function must return a List; each non-null entry is then
                // checked against the holder's registry.
                val result = save.invoke(holder, p2) as List<*>
                val size = result.size
                for (index in 0 until size) {
                    val item = result[index]
                    if (item != null) {
                        val registry = holder.registry
                        // When the holder has no registry, no item is checked and any item is
                        // accepted.
                        if (registry != null && !registry.canBeSaved(item)) {
                            throw IllegalArgumentException(("item at index $index can't be saved: $item").toString())
                        }
                    }
                }
                // An empty result is saved as null rather than as an empty list; a non-empty one
                // is copied into a new ArrayList, so later changes to the returned list do not
                // reach the saved copy.
                return if (result.isNotEmpty()) ArrayList(result) else null
            }
            8 -> {
                val observer = value as SnapshotStateObserver
                val changes = p1 as Set<*>
                val pendingChanges = observer.pendingChanges
                // Queue the change set, merging it with any changes still pending
                while (true) {
                    val oldValue = pendingChanges.get()
                    val collection: Any
                    // Pending changes grow in three forms: null becomes the new set itself, a
                    // single set A with new set B becomes [A, B], and a list [A, B] with C becomes
                    // [A, B, C].
                    if (oldValue == null) {
                        collection = changes
                    } else if (oldValue is Set<*>) {
                        collection = listOf(oldValue, changes)
                    } else {
                        if (oldValue !is List<*>) {
                            ComposerKt.composeRuntimeError("Unexpected notification")
                            `OkHttpClient$$ExternalSyntheticBUOutline0`.`m$5`()
                            return null
                        }
                        collection = oldValue + listOf(changes)
                    }
                    if (pendingChanges.compareAndSet(oldValue, collection)) break
                }
                // The executor is only handed the change callback when drainChanges returns true.
                if (observer.drainChanges()) {
                    observer.onChangedExecutor.invoke(`ImageLoader$Builder$$ExternalSyntheticLambda1`(observer, 8.toByte()))
                }
                return kotlin.Unit
            }
            9 -> {
                val composer = value as GapComposer
                val before = p1 as Modifier
                var element: Modifier = p2 as Modifier.Element
                // Composed modifiers are built by calling their factory with this composer and
                // materializing the result before chaining; any other element is chained as is.
                if (element is ComposedModifier) {
                    val factory = element.factory
                    element = UnsignedKt.materializeImpl(
                        composer,
                        factory.invoke(Modifier, composer, 0) as Modifier
                    )
                }
                // Used as a fold step: the accumulated modifier comes first and this element is
                // appended after it, so the order of the chain is kept.
                return before.then(element)
            }
            10 -> {
                val view = value as AbstractComposeView
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // Same skip rule as tag 4, here wrapping the view's Content body.
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) view.Content(0, composer)
                else composer.skipToGroupEnd()
                return kotlin.Unit
            }
            11 -> {
                val composeView = value as ComposeView
                val composer = p1 as GapComposer
                // Always runs Content without checking whether it can be skipped; the flags passed
                // on are computed from 1 by updateChangedFlags.
                composeView.Content(Updater.updateChangedFlags(1), composer)
                return kotlin.Unit
            }
            // Used as a fold over the emitting coroutine context: count goes up by one for each
            // element that matches the collector's context, and it becomes Int.MIN_VALUE on the
            // first mismatch, so later additions such as MIN_VALUE + 2 stay far below any real
            // count.
            12 -> {
                val collector = value as SafeCollector<*>
                var count = p1 as Int
                val element = p2 as CoroutineContext.Element
                val key = element.key
                val collectElement = collector.collectContext.get(key)
                // For the Job element, an exact match is not required; the emitting job only has
                // to trace back to the collector's job.
                if (key === Job.Key) {
                    val job = collectElement as Job?
                    var emissionParent: Job? = element as Job
                    var parent: Job? = null
                    // Walk up from the emitting job, skipping scope coroutines
                    while (emissionParent != null) {
                        if (emissionParent === job || emissionParent !is ScopeCoroutine<*>) {
                            parent = emissionParent
                            break
                        }
                        // The parent handle field is read with a volatile read by field offset, so
                        // the latest value written by another thread is seen.
                        val parentHandle = ArtificialStackFramesUnsafe.unsafe.getObjectVolatile(
                            emissionParent,
                            JobSupport.`_parentHandle$volatile$FU$offset`
                        ) as ChildHandle?
                        emissionParent = parentHandle?.parent
                    }
                    // A mismatch means the emission came from a coroutine other than the
                    // collector's, and the collection fails with this message.
                    if (parent !== job) {
                        throw IllegalStateException(
                            ("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $parent, expected child of $job.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'")
                                .toString()
                        )
                    }
                    // When the collector's context has no Job, the Job element is not counted.
                    if (job != null) count++
                } else if (element !== collectElement) {
                    count = Int.MIN_VALUE
                } else {
                    count++
                }
                return count
            }
            13 -> {
                val activity = value as MainActivity
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // The remembered slots are read in a fixed order (list, then flag, then
                    // effect), and the same order must hold on every recomposition for each read
                    // to get back its own value.
                    var rememberedList = composer.rememberedValue()
                    val empty = Composer.Empty
                    if (rememberedList === empty) {
                        // Composer.Empty marks a slot that is still empty, so the list and the
                        // Boolean state are created once and reused afterwards.
                        rememberedList = SnapshotStateList<Any?>()
                        composer.updateRememberedValue(rememberedList)
                    }
                    val list = rememberedList as SnapshotStateList<Any?>
                    var rememberedState = composer.rememberedValue()
                    if (rememberedState === empty) {
                        rememberedState = Updater.`mutableStateOf$default`(java.lang.Boolean.FALSE)
                        composer.updateRememberedValue(rememberedState)
                    }
                    val state = rememberedState as MutableState<*>
                    val changedInstance = composer.changedInstance(activity)
                    var effect = composer.rememberedValue()
                    // The effect is built again when the activity instance changed, so the effect
                    // holds the current activity, list and state.
                    if (changedInstance || effect === empty) {
                        effect = `MainActivity$onCreate$1$1$1`(activity, list, state, null, 0.toByte())
                        composer.updateRememberedValue(effect)
                    }
                    // Keyed on Unit, so this effect is launched once while it stays in the
                    // composition.
                    Updater.LaunchedEffect(composer, kotlin.Unit, effect as Function2<Any?, Any?, Any?>)
                    // The flag chooses between two replace groups with different keys; the false
                    // branch opens and closes an empty group, so both branches leave group
                    // structure behind.
                    if (state.value as Boolean) {
                        composer.startReplaceGroup(-444230473)
                        WatchMenuKt.WatchMenuHost(
                            Expect_jvmKt.rememberComposableLambda(
                                -1246668496,
                                `MainActivity$$ExternalSyntheticLambda1`(activity, list, 0.toByte()),
                                composer
                            ), composer, 6
                        )
                        val changedInstance1 = composer.changedInstance(activity)
                        var menuEffect = composer.rememberedValue()
                        if (changedInstance1 || menuEffect === empty) {
                            // A second remembered effect, launched only while the menu branch is
                            // composed.
                            menuEffect = `MainActivity$onCreate$1$1$1`(activity, list, null)
                            composer.updateRememberedValue(menuEffect)
                        }
                        Updater.LaunchedEffect(composer, kotlin.Unit, menuEffect as Function2<Any?, Any?, Any?>)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-443429960)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            14 -> {
                val content = value as Function1<*, *>
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // The list state is remembered, so the scroll position survives recomposition.
                    val state = LazyListStateKt.rememberLazyListState(0, composer, 3)
                    // Lays out the captured content as a horizontal lazy row with 60 horizontal
                    // and 14 vertical padding, 14 spacing between items, and a focus restorer on
                    // the row.
                    Trace.LazyRow(
                        FocusRestorerKt.focusRestorer(Modifier, FocusRequester.Default),
                        state,
                        PaddingValuesImpl(60.0f, 14.0f, 60.0f, 14.0f),
                        Arrangement.SpacedAligned(14.0f, true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())),
                        null,
                        null,
                        false,
                        null,
                        content,
                        composer,
                        24960
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            15 -> {
                val content = value as LibraryContent
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    val message: String
                    // Checks go in order: an incomplete grid shows the first message no matter
                    // what the second flag says; otherwise the unwatched flag picks between the
                    // other two messages.
                    if (!content.gridComplete) message = "Загрузка…"
                    else if (content.unwatched) message = "Всё просмотрено"
                    else message = "Здесь пока пусто"
                    LibraryScreenKt.Note(message, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            16 -> {
                val state = value as SearchState
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // With no error, the message quotes the trimmed query; with an error, the
                    // error's string form is appended to a fixed prefix.
                    val error = state.error
                    val message: String
                    if (error == null) message =
                        StringBuilder().append("Ничего не нашлось по «").append(state.query.trim().toString())
                            .append("». Попробуйте часть названия или имя актёра.").toString()
                    else message = "Не удалось найти: " + error
                    UnsignedKt.BasicText_RWo7tUw(
                        message,
                        SizeKt.`widthIn_VpY3zN4$default`(
                            OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 12.0f, 0.0f, 0.0f, 13),
                            480.0f
                        ),
                        TextStyle.`copy_p1EtxEg$default`(
                            AppType.Body, 0L, Trace.getSp(15), null, null, 0L, null,
                            0, Trace.getSp(21), 16646141
                        ),
                        0, false, 0, 0, composer, 48, 1016
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            17 -> {
                val group = value as SearchGroup
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // Top padding of 16 and bottom padding of 12 for the header row.
                    val modifier = OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 16.0f, 0.0f, 12.0f, 5)
                    val vertical = Alignment.Bottom
                    val policy = RowKt.rowMeasurePolicy(
                        Arrangement.SpacedAligned(8.0f, true, `OkHttpClient$$ExternalSyntheticBUOutline0`(3.toByte())),
                        vertical, composer, 54
                    )
                    // The composite key hash, the current locals and the materialized modifier are
                    // read before the node starts, so they describe the position where the row is
                    // emitted.
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalScope()
                    val materialized = UnsignedKt.materializeModifier(composer, modifier)
                    val constructor = LayoutNode.Constructor
                    // Emit the row's layout node
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    UnsignedKt.BasicText_RWo7tUw(
                        group.title, null, AppType.Section, 0, false, 0, 0, composer, 0, 1018
                    )
                    val posterCount = group.posters.size
                    UnsignedKt.BasicText_RWo7tUw(
                        (group.people.size + posterCount).toString(),
                        OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 0.0f, 0.0f, 1.0f, 7),
                        AppType.MonoCount, 0, false, 0, 0, composer, 48, 1016
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return kotlin.Unit
            }
            else -> {
                // Any tag not matched above, including any value beyond 17, lands here; the value
                // must be a State or the cast fails.
                val state = value as State<*>
                val composer = p1 as GapComposer
                // As with tag 11, no skip check is made and the flags are computed from 1.
                ShellKt.RailDivider(state, composer, Updater.updateChangedFlags(1))
                return kotlin.Unit
            }
        }
    }
}
