/*
 * Runs one of eleven numbered call sites, or a default for any other caseId, using first, second
 * and third as that site's captured values and p1 as the composer or scroll value. Most branches
 * pass the three captured values to a composable function, cast p1 to GapComposer and pass a fixed
 * changed-flags value. Case 3 builds a box layout node directly, and case 1 sends a scroll delta
 * through ScrollingLogic. The caller must store values in the order the chosen branch casts them;
 * otherwise the cast throws ClassCastException when the callback runs.
 */
package ru.elnoto.sleepyowl.ui

import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.text.KeyMappingKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.viewinterop.AndroidView_androidKt
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.ResultKt
import kotlin.UnsignedKt
import kotlin.jvm.internal.Ref
import okhttp3.internal.ws.WebSocketProtocol
import okio.Utf8
import ru.elnoto.sleepyowl.ui.login.LoginScreenKt
import ru.elnoto.sleepyowl.ui.login.ProfileModel
import ru.elnoto.sleepyowl.ui.login.ServerCardModel
import ru.elnoto.sleepyowl.ui.menu.WatchMenuKtExternalSyntheticLambda7
import ru.elnoto.sleepyowl.ui.person.PersonViewModel
import ru.elnoto.sleepyowl.ui.player.OsdChipModel
import ru.elnoto.sleepyowl.ui.player.PlayerOsdKt
import ru.elnoto.sleepyowl.ui.search.PersonCardModel
import ru.elnoto.sleepyowl.ui.search.SearchScreenKt

/**
 * Shared two-argument callback: [caseId] selects the call site it stands for,
 * [first], [second] and [third] hold the values captured for that call site.
 */
class BrowseScreensKtExternalSyntheticLambda1(
  val first: Any?,
  val second: Any?,
  val third: Any?,
  val caseId: Byte,
) : Function2<Any?, Any?, Any?> {
  /**
   * Stores modifier in first and factory in second, and always selects case 4, which reads them
   * back in that order for AndroidView. The trailing Int is not used.
   */
  constructor(
    factory: Function1<*, *>,
    modifier: Modifier,
    update: Function1<*, *>,
    i: Int
  ) : this(modifier, factory, update, 4)

  /**
   * Keeps the four values as given and drops i.
   */
  constructor(
    first: Any?,
    second: Any?,
    third: Any?,
    i: Int,
    caseId: Byte
  ) : this(first, second, third, caseId)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(p1: Any?, p2: Any?): Any? {
    // Every branch returns Unit. A caseId with no numbered branch, including a negative byte,
    // falls through to the PersonCard default.
    when (this.caseId.toInt()) {
      0 -> {
        // p2 is not read here. The changed flags passed on are a constant rather than the caller's
        // value.
        Utf8.ItemsScreen(
          this.first as Screen.Items,
          this.second as (Screen) -> Unit,
          this.third as BrowseViewModel,
          p1 as GapComposer,
          Updater.updateChangedFlags(9)
        )
        return Unit
      }
      1 -> {
        val ref = this.first as Ref.FloatRef
        val logic = this.second as ScrollingLogic
        val scope = this.third as `ScrollingLogic$nestedScrollScope$1`
        val floatValue = p1 as Float
        // p1 is treated as a running total, so only the part beyond ref.element is sent. For
        // example, with ref.element = 10 and p1 = 25, a delta of 15 is reversed if needed, turned
        // into an offset and scrolled.
        val offset_tuRUvjQ = logic.toOffset_tuRUvjQ(logic.reverseIfNeeded(floatValue - ref.element))
        val outerLogic = scope.`this$0`
        // The consumed offset goes back through the same conversion and reversal, so it is in the
        // same direction and units as p1.
        val consumed = logic.reverseIfNeeded(
          logic.toFloat_k_4lQ0M(
            outerLogic.performScroll_3eAAhYA(
              outerLogic.outerStateScope,
              offset_tuRUvjQ,
              1
            )
          )
        )
        // Adding the amount consumed, not the amount requested, means a partly consumed delta is
        // offered again on the next call. Using the example above, a consumption of 6 leaves
        // ref.element at 16.
        ref.element += consumed
        return Unit
      }
      2 -> {
        KeyMappingKt.CoreTextFieldRootBox(
          this.first as Modifier,
          this.second as TextFieldSelectionManager,
          this.third as ComposableLambdaImpl,
          p1 as GapComposer,
          Updater.updateChangedFlags(385)
        )
        return Unit
      }
      3 -> {
        // Emits a top-start box layout node whose content is the captured composable.
        val modifier = this.first as Modifier
        val state = this.second as MutableState<*>
        val composableLambdaImpl = this.third as ComposableLambdaImpl
        val composer = p1 as GapComposer
        val changed = p2 as Int
        // When the low two bits of changed equal 2 and the composer allows skipping, the body is
        // skipped and the whole group is passed over below.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          var remembered = composer.rememberedValue()
          // The positioning callback is built once per composition slot and reused on later
          // recompositions, so the modifier chain keeps the same callback instance.
          if (remembered === Composer.Companion.Empty) {
            remembered = WatchMenuKtExternalSyntheticLambda7(state, 4)
            composer.updateRememberedValue(remembered)
          }
          val positioned = RulerKt.onGloballyPositioned(
            modifier,
            remembered as Function1<*, *>
          )
          val maybeCachedBoxMeasurePolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(
            Alignment.Companion.TopStart,
            true
          )
          // The key hash, the composition locals and the materialized modifier are read before the
          // node group starts, because they describe the call site and not the new node.
          val compoundKeyHash = composer.compositeKeyHashCode.hashCode()
          val currentCompositionLocalMap: PersistentCompositionLocalHashMap =
            composer.currentCompositionLocalScope()
          val materialized = UnsignedKt.materializeModifier(
            composer,
            positioned
          )
          // A new LayoutNode is created only while inserting; on recomposition the existing node
          // is reused, and each set_impl writes to the node only when its value has changed.
          composer.startReusableNode()
          if (composer.inserting) {
            composer.createNode(LayoutNode.Constructor)
          } else {
            composer.useNode()
          }
          Updater.set_impl(
            composer,
            maybeCachedBoxMeasurePolicy,
            ComposeUiNode.Companion.SetMeasurePolicy
          )
          Updater.set_impl(
            composer,
            currentCompositionLocalMap,
            ComposeUiNode.Companion.SetResolvedCompositionLocals
          )
          Updater.set_impl(
            composer,
            compoundKeyHash,
            ComposeUiNode.Companion.SetCompositeKeyHash
          )
          Updater.reconcile_impl(composer)
          Updater.set_impl(
            composer,
            materialized,
            ComposeUiNode.Companion.SetModifier
          )
          // The content is composed inside the node group, so the nodes it emits become children
          // of this box. It receives 0 as its changed flags.
          composableLambdaImpl.invoke(composer, 0)
          // Closes the node group opened by startReusableNode; leaving this out would unbalance
          // the composer's groups.
          composer.end(true)
          return Unit
        }
        composer.skipToGroupEnd()
        return Unit
      }
      4 -> {
        AndroidView_androidKt.AndroidView(
          this.second as Function1<*, *>,
          this.first as Modifier,
          this.third as Function1<*, *>,
          p1 as GapComposer,
          Updater.updateChangedFlags(55)
        )
        return Unit
      }
      5 -> {
        val event = this.first as Lifecycle.Event
        val lifecycleOwner = this.second as LifecycleOwner
        val onEvent = this.third as () -> Unit
        // Passes the event, the owner and the callback through unchanged to LifecycleEventEffect,
        // with fixed changed flags.
        ResultKt.LifecycleEventEffect(
          event,
          lifecycleOwner,
          onEvent,
          p1 as GapComposer,
          Updater.updateChangedFlags(7)
        )
        return Unit
      }
      6 -> {
        // Cases 6, 7 and 10, and the default, share one argument shape: a model, a click callback
        // and a modifier, in that order.
        LoginScreenKt.ServerCard(
          this.first as ServerCardModel,
          this.second as () -> Unit,
          this.third as Modifier,
          p1 as GapComposer,
          Updater.updateChangedFlags(1)
        )
        return Unit
      }
      7 -> {
        LoginScreenKt.ProfileTile(
          this.first as ProfileModel,
          this.second as () -> Unit,
          this.third as Modifier,
          p1 as GapComposer,
          Updater.updateChangedFlags(1)
        )
        return Unit
      }
      8 -> {
        WebSocketProtocol.PersonScreen(
          this.first as Screen.Person,
          this.second as (Screen) -> Unit,
          this.third as PersonViewModel,
          p1 as GapComposer,
          Updater.updateChangedFlags(9)
        )
        return Unit
      }
      9 -> {
        // Unlike the tile cases, the first value here is a plain String and the third value is
        // composable content.
        PlayerOsdKt.ErrorCard(
          this.first as String,
          this.second as Modifier,
          this.third as ComposableLambdaImpl,
          p1 as GapComposer,
          Updater.updateChangedFlags(385)
        )
        return Unit
      }
      10 -> {
        PlayerOsdKt.OsdChip(
          this.first as OsdChipModel,
          this.second as () -> Unit,
          this.third as Modifier,
          p1 as GapComposer,
          Updater.updateChangedFlags(1)
        )
        return Unit
      }
      else -> {
        SearchScreenKt.PersonCard(
          this.first as PersonCardModel,
          this.second as () -> Unit,
          this.third as Modifier,
          p1 as GapComposer,
          Updater.updateChangedFlags(1)
        )
        return Unit
      }
    }
  }
}
