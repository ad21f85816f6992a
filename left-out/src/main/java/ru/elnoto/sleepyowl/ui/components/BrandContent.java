/*
 * Redraws one of two brand pieces from a captured size and modifier. The constructor that takes
 * the Modifier first sets classId 0, and invoking it calls GridKt.OwlMark_rAjV9yQ. The constructor
 * that takes the float first sets classId 1, and invoking it calls CardsKt.ProgressLine.
 */
package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition callback shared by the owl mark (class 0) and the progress line (class 1).
 */
public final class BrandContent implements Function2 {
  public final byte classId;
  public final float size;
  public final Modifier modifier;

  public BrandContent(Modifier modifier, float size, int changed) {
    this.classId = 0;
    this.modifier = modifier;
    this.size = size;
  }

  public BrandContent(float size, Modifier modifier, int changed) {
    this.classId = 1;
    this.size = size;
    this.modifier = modifier;
  }

  @Override // kotlin.jvm.functions.Function2
  public final Object invoke(Object obj, Object obj2) {
    byte b = this.classId;
    Modifier modifier = this.modifier;
    float f = this.size;
    GapComposer gapComposer = (GapComposer) obj;
    Unit unit = Unit.INSTANCE;
    // Any classId other than 0 takes the default branch. Each branch passes flags built from the
    // force bit alone.
    switch (b) {
      case 0:
        GridKt.OwlMark_rAjV9yQ(f, Updater.updateChangedFlags(1), gapComposer, modifier);
        return unit;
      default:
        CardsKt.ProgressLine(f, Updater.updateChangedFlags(1), gapComposer, modifier);
        return unit;
    }
  }
}
