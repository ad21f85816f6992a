/*
 * Captures a modifier, a size and a defaults mask. When invoked with a composer, it calls
 * GridKt.Wordmark_rAjV9yQ with them to redraw the wordmark alone and returns Unit.
 */
package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition callback that re-invokes the wordmark composable with its captured arguments.
 */
public final class WordmarkContent implements Function2 {
  public final Modifier modifier;
  public final float size;
  public final byte defaults;

  public WordmarkContent(Modifier modifier, float size, int changed, int defaults) {
    this.modifier = modifier;
    this.size = size;
    this.defaults = (byte) defaults;
  }

  @Override // kotlin.jvm.functions.Function2
  public final Object invoke(Object obj, Object obj2) {
    // The flags passed on carry only the force bit, so the call runs again even if its arguments
    // are unchanged.
    GridKt.Wordmark_rAjV9yQ(
        this.modifier,
        this.size,
        (GapComposer) obj,
        Updater.updateChangedFlags(1),
        this.defaults);
    return Unit.INSTANCE;
  }
}
