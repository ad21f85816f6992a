/*
 * Wraps one stored object in a tagged holder and exposes many unrelated operations over it, each
 * of which casts that object to the type it expects and delegates to it. A constructor chooses the
 * stored object, either from a numeric tag or from the argument type, and records the tag. Later
 * calls must match what was stored, because a mismatched cast throws ClassCastException. The
 * operations cover spring animation timing, depth-sorted layout node sets, pointer change tracking
 * across events, snapshot subscription management, lazy list and grid prefetching, keyboard show
 * and hide, canvas transforms, profile installer logging and compare-and-set updates of a state
 * flow. Most operations change the stored object in place, but runAndWatch can swap it for another
 * one, so that single field is the only state shared between calls.
 */
package coil3

import android.graphics.Region
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.collection.LongSparseArray
import androidx.collection.MutableLongList
import androidx.compose.animation.FlingCalculator
import androidx.compose.animation.SplineBasedFloatDecayAnimationSpec_androidKt
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.Animations
import androidx.compose.animation.core.DefaultSpringAnimations
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.lazy.LazyListMeasureResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.MultiSubscriptionSnapshotFlowManager
import androidx.compose.runtime.SingleSubscriptionSnapshotFlowManager
import androidx.compose.runtime.Updater
import androidx.compose.runtime.retain.ManagedRetainedValuesStore
import androidx.compose.runtime.retain.RetainedValuesStore
import androidx.compose.runtime.retain.impl.PreconditionsKt
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotId_jvmKt
import androidx.compose.runtime.snapshots.SnapshotKt
import androidx.compose.ui.`ComposedModifierKt$$ExternalSyntheticLambda0`
import androidx.compose.ui.graphics.AndroidPathEffect
import androidx.compose.ui.graphics.CanvasUtils
import androidx.compose.ui.input.pointer.InternalPointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputChangeEventProducer
import androidx.compose.ui.input.pointer.PointerInputEventData
import androidx.compose.ui.internal.InlineClassHelperKt
import androidx.compose.ui.node.DepthSortedSetKt
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.SortedSet
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.text.platform.`DefaultImpl$getFontLoadState$initCallback$1`
import androidx.compose.ui.text.platform.ImmutableBool
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.core.provider.CallbackWrapper
import androidx.core.view.SoftwareKeyboardControllerCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat
import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.NoValueDataState
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.EmojiProcessor
import androidx.lifecycle.LifecycleOwner
import androidx.media3.effect.`TextureOverlay$1`
import androidx.media3.exoplayer.`ExoPlayerImpl$$ExternalSyntheticLambda19`
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import coil3.request.AndroidRequestService
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReadWriteLock
import kotlin.jvm.internal.Ref
import kotlin.time.`Duration$Companion`
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharedFlowImpl
import kotlinx.coroutines.flow.StateFlowImpl
import kotlinx.coroutines.flow.StateFlowKt
import okhttp3.Dispatcher
import okhttp3.`OkHttpClient$$ExternalSyntheticBUOutline0`
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda1`
import ru.elnoto.sleepyowl.ui.home.`HomeScreenKt$$ExternalSyntheticLambda5`

/**
 * Serves only as an enclosing scope for the nested holder and has no state of its own.
 */
class Extras {
    /**
     * Implements several unrelated interfaces at once. Which of their methods work depends on what
     * the chosen constructor put in default_.
     */
    class Key : Animations, VectorizedFiniteAnimationSpec<AnimationVector>, RetainedValuesStore,
        ProfileInstaller.DiagnosticsCallback {
        /**
         * Tag fixed at construction that records which kind of object default_ holds. toString
         * switches on it, and nothing reassigns it afterwards.
         */
        @JvmField
        val classId: Byte

        /**
         * The one backing object every method casts and delegates to. Its runtime type must match
         * the method called. runAndWatch may replace it with a promoted manager.
         */
        @JvmField
        var default_: Any? = null

        /**
         * Builds the backing object from the tag alone. For example, tag 24 yields an
         * AtomicInteger at 0, tag 25 a MutableStateFlow starting at UnInitialized, and any tag not
         * listed, such as 19 or 21, falls through to a shared flow with DROP_OLDEST overflow.
         */
        constructor(classId: Byte) {
            this.classId = classId
            when (classId.toInt()) {
                13 -> default_ = LongSparseArray<Any>()
                14 -> default_ = SortedSet<LayoutNode>(DepthSortedSetKt.DepthComparator)
                15 -> {
                    val store = ManagedRetainedValuesStore()
                    default_ = store
                    // A disposed store is stored as is, with no purge and no composed flag.
                    if (!store.isDisposed) {
                        if (store.isContentComposed) {
                            PreconditionsKt.throwIllegalStateException("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                        }
                        // Unused exited values are purged before the store is marked as composed,
                        // so a second entry trips the precondition above.
                        store.purgeUnusedExitedValues()
                        store.isContentComposed = true
                    }
                }
                16 -> default_ = Updater.`mutableStateOf$default`(false)
                17 -> default_ = Region()
                // API 28 and later get one implementation and older releases another, both built
                // with the same byte argument.
                18 -> default_ = if (Build.VERSION.SDK_INT >= 28) {
                    `Duration$Companion`(7.toByte())
                } else {
                    `TextureOverlay$1`(7.toByte(), false)
                }
                20 -> {
                    default_ = CopyOnWriteArrayList<Any>()
                    HashMap<Any, Any>()
                }
                // Passes this holder as the provider, so the accessibility callbacks below answer
                // for it.
                23 -> default_ = AccessibilityNodeProviderCompat.AccessibilityNodeProviderApi26(this)
                24 -> default_ = AtomicInteger(0)
                25 -> default_ = StateFlowKt.MutableStateFlow(UnInitialized)
                else -> default_ = StateFlowKt.`MutableSharedFlow$default`(16, 1, BufferOverflow.DROP_OLDEST)
            }
        }

        /**
         * Stores a caller-supplied object under the given tag with no further setup. This is how
         * hide and show get a plain View in default_.
         */
        constructor(default_: Any?, classId: Byte) {
            this.classId = classId
            this.default_ = default_
        }

        /**
         * Tagged 3. default_ holds a Dispatcher around the chosen Animations, and the four timing
         * overrides forward to it. For example, damping 1.0 and stiffness 1500 with a null
         * threshold reuse the shared DefaultSpringAnimations, while damping 0.5 with the same
         * stiffness builds a new two-argument instance.
         */
        constructor(dampingRatio: Float, stiffness: Float, visibilityThreshold: AnimationVector?) {
            classId = 3
            // The default spring parameters without a threshold share one instance.
            val animations: Animations = if (visibilityThreshold == null && dampingRatio == 1.0f && stiffness == 1500.0f) {
                DefaultSpringAnimations
            } else if (visibilityThreshold != null) {
                AndroidPathEffect(dampingRatio, stiffness, visibilityThreshold)
            } else {
                AndroidPathEffect(dampingRatio, stiffness)
            }
            default_ = Dispatcher(animations)
        }

        /**
         * Holds the owner through a WeakReference, so this holder does not keep it reachable.
         */
        constructor(owner: LifecycleOwner) {
            classId = 28
            default_ = WeakReference(owner)
        }

        /**
         * Pairs the platform fling friction with the caller's density for fling distance and
         * duration maths.
         */
        constructor(density: Density) {
            classId = 1
            default_ = FlingCalculator(SplineBasedFloatDecayAnimationSpec_androidKt.platformFlingScrollFriction, density)
        }

        /**
         * Wraps the flag in an AtomicBoolean so it can be read and changed across threads.
         */
        constructor(initialValue: Boolean) {
            classId = 26
            default_ = AtomicBoolean(initialValue)
        }

        /**
         * On API 30 and later the keyboard controller implementation is used, with its view set
         * explicitly. Earlier releases store a nested holder whose default_ is the view itself,
         * which is the shape hide and show expect.
         */
        constructor(view: View) {
            classId = 22
            if (Build.VERSION.SDK_INT >= 30) {
                val impl = SoftwareKeyboardControllerCompat.Impl30(view, 21.toByte())
                impl.mView = view
                default_ = impl
            } else {
                default_ = Key(view, 21.toByte())
            }
        }

        /**
         * Tagged 9. Copies the input so later changes to the caller's array do not reach the list,
         * then appends the copy to a list sized to fit it. Null input gives an empty list.
         */
        constructor(elements: LongArray?) {
            classId = 9
            val list: MutableLongList
            if (elements != null) {
                val copy = Arrays.copyOf(elements, elements.size)
                list = MutableLongList(copy.size)
                // The insert position is the current size, which is 0 for a new list, so the
                // insertion is an append. A negative size is rejected.
                val index = list._size
                if (index < 0) {
                    CanvasUtils.throwIndexOutOfBoundsException("")
                }
                if (copy.size != 0) {
                    val newSize = copy.size + index
                    var content = list.content
                    if (content.size < newSize) {
                        // Grows to the larger of the needed size and one and a half times the
                        // current capacity. For example, capacity 4 needing 5 becomes 6, and
                        // needing 7 becomes 7.
                        content = Arrays.copyOf(content, Math.max(newSize, content.size * 3 / 2))
                        list.content = content
                    }
                    val oldSize = list._size
                    if (index != oldSize) {
                        // Shift the existing tail to make room for the inserted values.
                        content.copyInto(content, copy.size + index, index, oldSize)
                    }
                    // Copies the new values into the opened gap, and only then is the size raised,
                    // so the size never counts slots that were not yet written.
                    copy.copyInto(content, index, 0, copy.size)
                    list._size += copy.size
                }
            } else {
                list = MutableLongList()
            }
            default_ = list
        }

        /**
         * Sets only the tag and leaves default_ null. On such a holder hide and show do nothing,
         * and the other methods fail their casts.
         */
        constructor(classId: Byte, marker: Int) {
            this.classId = classId
        }

        companion object {
            @JvmStatic
            fun `schedulePrefetch$default`(key: Key, index: Int): LazyLayoutPrefetchState.PrefetchHandle {
                val state = key.default_ as LazyListState
                val currentThreadSnapshot = SnapshotId_jvmKt.getCurrentThreadSnapshot()
                val readObserver = currentThreadSnapshot?.readObserver
                val snapshot = SnapshotId_jvmKt.makeCurrentNonObservable(currentThreadSnapshot)
                val value = try {
                    state.layoutInfoState.value as LazyListMeasureResult
                } finally {
                    SnapshotId_jvmKt.restoreNonObservable(currentThreadSnapshot, snapshot, readObserver)
                }
                return state.prefetchState.`schedulePrecompositionAndPremeasure__EkL__Y$foundation`(
                    index,
                    value.childConstraints,
                    state.executeRequestsInHighPriorityMode,
                    `ComposedModifierKt$$ExternalSyntheticLambda0`(index, value)
                )
            }
        }

        /**
         * Only attached nodes may enter the set, which orders them with the depth comparator set
         * up by the tag 14 constructor.
         */
        fun add(node: LayoutNode) {
            if (!node.isAttached) {
                InlineClassHelperKt.throwIllegalStateException("DepthSortedSet.add called on an unattached node")
            }
            (default_ as SortedSet<LayoutNode>).add(node)
        }

        fun addExtraDataToAccessibilityNodeInfo(
            virtualViewId: Int,
            info: AccessibilityNodeInfoCompat?,
            extraDataKey: String?,
            arguments: Bundle?,
        ) {
        }

        /**
         * The accessibility callbacks here supply no node, no focus and no extra data, and report
         * every action as not handled.
         */
        fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfoCompat? {
            return null
        }

        /**
         * Only checks that default_ is a CompositionContext. Any other type throws
         * ClassCastException, and nothing is returned.
         */
        fun current() {
            default_ as CompositionContext
        }

        /**
         * With the DROP_OLDEST flow built for unlisted tags, emit does not wait for buffer space.
         * The oldest buffered value is dropped instead.
         */
        suspend fun emit(interaction: Interaction) {
            (default_ as SharedFlowImpl<Interaction>).emit(interaction)
        }

        fun findFocus(focus: Int): AccessibilityNodeInfoCompat? {
            return null
        }

        /**
         * Returns the same stored spec for every index.
         */
        override fun get(index: Int): FloatAnimationSpec {
            return default_ as FloatAnimationSpec
        }

        /**
         * Reads the current value of the state flow and casts it to a DataStore State, for example
         * UnInitialized right after the tag 25 constructor.
         */
        fun getCurrentState(): State<*> {
            return (default_ as StateFlowImpl<*>).value as State<*>
        }

        /**
         * Duration, end velocity, value and velocity are all computed by the Dispatcher that the
         * spring constructor stored.
         */
        override fun getDurationNanos(
            initialValue: AnimationVector,
            targetValue: AnimationVector,
            initialVelocity: AnimationVector,
        ): Long {
            return (default_ as Dispatcher).getDurationNanos(initialValue, targetValue, initialVelocity)
        }

        override fun getEndVelocity(
            initialValue: AnimationVector,
            targetValue: AnimationVector,
            initialVelocity: AnimationVector,
        ): AnimationVector {
            return (default_ as Dispatcher).getEndVelocity(initialValue, targetValue, initialVelocity)
        }

        /**
         * Returns a state that is already true once the load state is 1. Otherwise it returns a
         * new false state and registers a callback built with that state and this holder. The
         * write lock makes the check and the registration atomic with respect to load completion.
         * A pending load queues the callback, while states 1 and 2 post it at once to the main
         * handler with the current state.
         */
        fun getFontLoadState(): androidx.compose.runtime.State<*> {
            val compat = EmojiCompat.get()
            if (compat.loadState == 1) {
                return ImmutableBool(true)
            }
            val state = Updater.`mutableStateOf$default`(false)
            val initCallback = `DefaultImpl$getFontLoadState$initCallback$1`(state, this)
            (compat.mInitLock as ReadWriteLock).writeLock().lock()
            try {
                if (compat.mLoadState != 1 && compat.mLoadState != 2) {
                    compat.mInitCallbacks.add(initCallback)
                } else {
                    // Loading already finished, so the callback is dispatched right away.
                    val mainHandler = compat.mMainHandler
                    val loadState = compat.mLoadState
                    val callbacks = Arrays.asList(initCallback)
                    mainHandler.post(EmojiCompat.ListenerDispatcher(callbacks, loadState, null))
                }
            } finally {
                (compat.mInitLock as ReadWriteLock).writeLock().unlock()
            }
            return state
        }

        override fun getValueFromNanos(
            playTimeNanos: Long,
            initialValue: AnimationVector,
            targetValue: AnimationVector,
            initialVelocity: AnimationVector,
        ): AnimationVector {
            return (default_ as Dispatcher).getValueFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
        }

        override fun getVelocityFromNanos(
            playTimeNanos: Long,
            initialValue: AnimationVector,
            targetValue: AnimationVector,
            initialVelocity: AnimationVector,
        ): AnimationVector {
            return (default_ as Dispatcher).getVelocityFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
        }

        /**
         * default_ must be the view itself, as stored through the two-argument constructor. A null
         * view is a no-op. The window token ties the request to that view's window, and flag 0
         * adds no extra conditions.
         */
        fun hide() {
            val view = default_ as View?
            if (view != null) {
                (view.context.getSystemService("input_method") as InputMethodManager)
                    .hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        /**
         * Shrinks the processor's drawing size by the insets and moves the canvas origin to the
         * top-left inset. Size is two float bit patterns packed in one Long, with width in the
         * high 32 bits and height in the low 32. Example: 100x50 with insets left 10, top 5, right
         * 10 and bottom 5 gives 80x40 and a translate of (10, 5).
         */
        fun inset(left: Float, top: Float, right: Float, bottom: Float) {
            val processor = default_ as EmojiProcessor
            val canvas = processor.canvas
            val width = Float.fromBits((processor.getSize_NH_jbRc() shr 32).toInt()) - (right + left)
            val height = Float.fromBits((processor.getSize_NH_jbRc() and 0xffffffffL).toInt()) - (bottom + top)
            // Repacks height into the low half and width into the high half, the same layout as it
            // was read in.
            val size = (height.toRawBits().toLong() and 0xffffffffL) or (width.toRawBits().toLong() shl 32)
            // Written as not greater-or-equal so that a NaN dimension fails the check as well as a
            // negative one.
            if (!(Float.fromBits((size shr 32).toInt()) >= 0.0f) ||
                !(Float.fromBits((size and 0xffffffffL).toInt()) >= 0.0f)
            ) {
                androidx.compose.ui.graphics.InlineClassHelperKt.throwIllegalArgumentException("Width and height must be greater than or equal to zero")
            }
            processor.setSize_uvyYCjk(size)
            canvas.translate(left, top)
        }

        /**
         * The spec is always finite, so callers can rely on getDurationNanos for its length.
         */
        override val isInfinite: Boolean
            get() = false

        /**
         * Reports a compressed-profile diagnostic at debug level only and does not touch the
         * receiver.
         */
        override fun onDiagnosticReceived() {
            Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }

        /**
         * Maps the result code to a name and logs it. Codes 6, 7 and 8 go to the error log with
         * data cast to Throwable, and all other codes go to the debug log. An unlisted code such
         * as 9 logs an empty message. Every code is then handed to the stored receiver.
         */
        override fun onResultReceived(code: Int, data: Any?) {
            val message = when (code) {
                1 -> "RESULT_INSTALL_SUCCESS"
                2 -> "RESULT_ALREADY_INSTALLED"
                3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                4 -> "RESULT_NOT_WRITABLE"
                5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                7 -> "RESULT_IO_EXCEPTION"
                8 -> "RESULT_PARSE_EXCEPTION"
                10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                else -> ""
            }
            if (code != 6 && code != 7 && code != 8) {
                Log.d("ProfileInstaller", message)
            } else {
                Log.e("ProfileInstaller", message, data as Throwable?)
            }
            (default_ as ProfileInstallReceiver).setResultCode(code)
        }

        fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            return false
        }

        /**
         * Builds one PointerInputChange per pointer by pairing it with the record kept for the
         * same id from the previous event. For example, if pointer 3 was down at time 100 and is
         * now up at 116, its change carries previous time 100 and previous down true, and the
         * record is then dropped.
         */
        fun produce(wrapper: CallbackWrapper, view: AndroidComposeView): InternalPointerEvent {
            val previousData = default_ as LongSparseArray<PointerInputChangeEventProducer.PointerInputData>
            // Sized to the pointer count, since each pointer adds one entry.
            val changes = LongSparseArray<PointerInputChange>((wrapper.pointers as ArrayList<*>).size)
            val pointers = wrapper.pointers as ArrayList<*>
            val size = pointers.size
            for (i in 0 until size) {
                val data = pointers[i] as PointerInputEventData
                val previous = previousData.get(data.getId_J3iCeTQ())
                val previousDown: Boolean
                val previousTime: Long
                val previousPosition: Long
                // A pointer with no record starts from its own current time and position and
                // counts as previously up, so it shows no movement.
                if (previous == null) {
                    previousTime = data.uptime
                    previousPosition = data.getPosition_F1C5BW0()
                    previousDown = false
                } else {
                    previousTime = previous.uptime
                    previousDown = previous.down
                    // The stored screen position is turned into the view's local space, so old and
                    // new positions are compared in the same coordinates.
                    previousPosition = view.screenToLocal_MK_Hz9U(previous.getPositionOnScreen_F1C5BW0())
                }
                changes.put(
                    data.getId_J3iCeTQ(),
                    PointerInputChange(
                        data.getId_J3iCeTQ(),
                        data.uptime,
                        data.getPosition_F1C5BW0(),
                        data.down,
                        data.pressure,
                        previousTime,
                        previousPosition,
                        previousDown,
                        data.getType_T8wyACA(),
                        data.historical,
                        data.getScrollDelta_F1C5BW0(),
                        data.scaleGestureFactor,
                        data.getPanGestureOffset_F1C5BW0(),
                        data.getOriginalEventPosition_F1C5BW0(),
                        0
                    )
                )
                // Only pointers still down keep a record, so the next down on the same id starts
                // fresh.
                if (data.down) {
                    previousData.put(
                        data.getId_J3iCeTQ(),
                        PointerInputChangeEventProducer.PointerInputData(
                            data.uptime,
                            data.getPositionOnScreen_F1C5BW0(),
                            data.down
                        )
                    )
                } else {
                    previousData.remove(data.getId_J3iCeTQ())
                }
            }
            return InternalPointerEvent(changes, wrapper)
        }

        /**
         * Same attach check as add. Returns whether the node was in the set.
         */
        fun remove(node: LayoutNode): Boolean {
            if (!node.isAttached) {
                InlineClassHelperKt.throwIllegalStateException("DepthSortedSet.remove called on an unattached node")
            }
            return (default_ as SortedSet<LayoutNode>).remove(node)
        }

        /**
         * Runs function inside a nested snapshot whose read observer records the reads under
         * channel, then commits those subscriptions. A null manager is rejected first. If a
         * single-subscription manager already serves a different channel, its watched objects are
         * moved to a new multi-subscription manager, which replaces it before the run.
         */
        fun `runAndWatch$runtime`(channel: Channel<*>, function: () -> Any?): Any? {
            if (default_ as TransitionState? == null) {
                androidx.compose.runtime.PreconditionsKt.throwIllegalStateException("Called runAndWatch on a manager that has been disposed of")
            }
            val manager = default_ as TransitionState?
            if (manager is SingleSubscriptionSnapshotFlowManager) {
                // A second channel promotes the single-subscription manager to a multi-subscription one.
                val subscribedChannel = manager.subscribedChannel
                if (subscribedChannel != null && subscribedChannel != channel) {
                    val promoted = MultiSubscriptionSnapshotFlowManager()
                    val channelToPromote = manager.subscribedChannel
                    if (channelToPromote == null) {
                        androidx.compose.runtime.PreconditionsKt.throwIllegalStateException("promote must only be called when a manager is managing subscriptions for one channel and needs to start managing them for a second")
                    }
                    // The old manager kept either a set of watched objects or one sole object.
                    // Both cases are re-registered under the channel it already served.
                    val watchSet = manager.watchSet
                    if (watchSet == null) {
                        val soleWatchedObject = manager.soleWatchedObject!!
                        promoted.`watch$runtime`(soleWatchedObject, channelToPromote!!)
                    } else {
                        watchSet.forEach { element ->
                            promoted.`watch$runtime`(element, channelToPromote!!)
                        }
                    }
                    promoted.`commitSubscriptionChanges$runtime`()
                    // The old manager is disposed only after the promoted one has committed, and
                    // then the promoted one takes its place.
                    manager.`dispose$runtime`()
                    default_ = promoted
                }
            }
            val target = default_ as TransitionState
            val readObserver = target.`readObserverFor$runtime`(channel)
            val snapshot = SnapshotKt.currentSnapshot().takeNestedSnapshot(readObserver)
            // Clears what channel watched before, so that only reads made during this run stay
            // subscribed.
            target.`clearWatchSet$runtime`(channel)
            val result = try {
                // The inner finally restores the previous snapshot and the outer one disposes the
                // nested one, so neither is left behind if function throws. A throw also skips the
                // commit below.
                val previous = snapshot.makeCurrent()
                try {
                    function.invoke()
                } finally {
                    Snapshot.restoreCurrent(previous)
                }
            } finally {
                snapshot.dispose()
            }
            target.`commitSubscriptionChanges$runtime`()
            return result
        }

        /**
         * Scales around a pivot by moving the origin to it, scaling, and moving back, so the pivot
         * stays fixed. pivot packs x in the high 32 bits and y in the low 32. Example: scale 2
         * about (10, 10) leaves (10, 10) in place and maps (20, 10) to (30, 10).
         */
        fun scale_0AR0LA0(scaleX: Float, scaleY: Float, pivot: Long) {
            val canvas = (default_ as EmojiProcessor).canvas
            val pivotXBits = (pivot shr 32).toInt()
            val pivotX = Float.fromBits(pivotXBits)
            val pivotYBits = (pivot and 0xffffffffL).toInt()
            canvas.translate(pivotX, Float.fromBits(pivotYBits))
            canvas.scale(scaleX, scaleY)
            canvas.translate(-Float.fromBits(pivotXBits), -Float.fromBits(pivotYBits))
        }

        /**
         * Schedules a prefetch of every item in one grid line and returns their handles. The list
         * is empty when no layout result exists yet. Once lookahead has happened the approach
         * layout info is used, otherwise the latest measure result, read with observation
         * suspended as in schedulePrefetch.
         */
        fun scheduleLinePrefetch(lineIndex: Int): ArrayList<LazyLayoutPrefetchState.PrefetchHandle> {
            val list = ArrayList<LazyLayoutPrefetchState.PrefetchHandle>()
            val gridState = default_ as LazyGridState
            val currentThreadSnapshot = SnapshotId_jvmKt.getCurrentThreadSnapshot()
            val readObserver = if (currentThreadSnapshot != null) {
                currentThreadSnapshot.readObserver
            } else {
                null
            }
            val snapshot = SnapshotId_jvmKt.makeCurrentNonObservable(currentThreadSnapshot)
            try {
                val result = if (gridState.hasLookaheadOccurred) {
                    gridState.approachLayoutInfo
                } else {
                    gridState.layoutInfoState.value as LazyGridMeasureResult
                }
                if (result != null) {
                    // One counter, starting at 1, is shared by every callback scheduled for this
                    // line.
                    val ref = Ref.IntRef()
                    ref.element = 1
                    val lineItems = result.prefetchInfoRetriever.invoke(lineIndex) as List<*>
                    val size = lineItems.size
                    for (index in 0 until size) {
                        // Each entry pairs an item index with the constraints to premeasure it
                        // under, and each request passes false as the priority flag.
                        val pair = lineItems[index] as Pair<*, *>
                        val prefetchState = gridState.prefetchState
                        val itemIndex = (pair.first as Number).toInt()
                        val constraints = (pair.second as Constraints).value
                        val saver: AndroidRequestService = LazyGridState.Saver
                        list.add(
                            prefetchState.`schedulePrecompositionAndPremeasure__EkL__Y$foundation`(
                                itemIndex,
                                constraints,
                                false,
                                `HomeScreenKt$$ExternalSyntheticLambda5`(null, ref, lineItems, lineIndex, result)
                            )
                        )
                    }
                }
            } finally {
                SnapshotId_jvmKt.restoreNonObservable(currentThreadSnapshot, snapshot, readObserver)
            }
            return list
        }

        /**
         * Replaces the region with the single rectangle taken from the IntRect edges.
         */
        fun set(rect: IntRect) {
            (default_ as Region).set(rect.left, rect.top, rect.right, rect.bottom)
        }

        /**
         * Picks the view that should get the keyboard. An editor view, or any view in edit mode,
         * is focused and used directly. Otherwise the currently focused view under the root is
         * used, and failing that the root content view.
         */
        fun show() {
            val view = default_ as View?
            if (view != null) {
                var target: View?
                if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
                    target = view.rootView.findFocus()
                } else {
                    view.requestFocus()
                    target = view
                }
                if (target == null) {
                    target = view.rootView.findViewById<View>(android.R.id.content)
                }
                // Nothing happens unless the chosen view has window focus, and the work is posted
                // to its message queue rather than run inline.
                if (target != null && target.hasWindowFocus()) {
                    target.post(`ExoPlayerImpl$$ExternalSyntheticLambda19`(target, 4.toByte()))
                }
            }
        }

        /**
         * Only tag 14 prints the set's contents. Every other tag uses the default object string.
         */
        override fun toString(): String = when (classId.toInt()) {
            14 -> (default_ as SortedSet<*>).toString()
            else -> super.toString()
        }

        /**
         * Shifts only the canvas origin. The processor's size is unchanged, unlike in inset.
         */
        fun translate(dx: Float, dy: Float) {
            (default_ as EmojiProcessor).canvas.translate(dx, dy)
        }

        /**
         * Does not suspend. The returned boolean is not checked, and with a DROP_OLDEST flow
         * tryEmit succeeds by dropping the oldest value.
         */
        fun tryEmit(interaction: Interaction) {
            (default_ as SharedFlowImpl<Interaction>).tryEmit(interaction)
        }

        /**
         * Replaces the DataStore state with newState through a compare-and-set retry loop. Error
         * and uninitialized states are always replaced, a Data state only by a higher version, and
         * a Final state never. Example: current Data version 3 with new version 3 keeps the
         * current value, while version 4 replaces it.
         */
        fun tryUpdate(newState: State<*>) {
            val stateFlow = default_ as StateFlowImpl<Any?>
            var current: Any?
            var next: State<*>
            do {
                current = stateFlow.value
                next = current as State<*>
                if (next !is ReadException<*> && next != UnInitialized) {
                    if (next !is Data<*>) {
                        // A final state is never replaced.
                        if (next is Final<*>) {
                            // continue jumps to the loop test with next still equal to current, so
                            // the compare-and-set writes the same value back and ends the loop.
                            continue
                        }
                        // A NoValueDataState leads to the call carrying the DataStore bug message
                        // and returns without writing.
                        if (next is NoValueDataState<*>) {
                            `_UtilJvmKt$$ExternalSyntheticLambda1`.`m$1`("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return
                        }
                        // Any other kind of state ends the update after this call, with no write.
                        `OkHttpClient$$ExternalSyntheticBUOutline0`.`m$2`()
                        return
                    }
                    // Only a newer version replaces existing data.
                    if (newState.version <= (next as Data<*>).version) {
                        continue
                    }
                }
                // If another thread changed the value since it was read, the compare-and-set fails
                // and the loop reads it again and re-checks it.
                next = newState
            } while (!stateFlow.compareAndSet(current, next))
        }
    }
}
