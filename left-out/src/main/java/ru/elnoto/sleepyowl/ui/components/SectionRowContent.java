/*
 * Captures a title, an optional Integer badge, a modifier and a content lambda. When invoked with
 * a composer, it hands them back to GridKt.ContentRow so that row can be redrawn by itself, and
 * returns Unit.
 */
package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition callback that re-invokes the content row composable with its captured arguments.
 */
public final class SectionRowContent implements Function2 {
  public final String title;
  public final Integer badge;
  public final Modifier modifier;
  public final Function1 content;
  public final byte changed;

  public SectionRowContent(
      String title,
      Integer badge,
      Modifier modifier,
      Function1 content,
      int changed) {
    this.title = title;
    this.badge = badge;
    this.modifier = modifier;
    this.content = content;
    // The changed flags are kept as a byte. The OR with 1 below adds the force bit before they are
    // passed on.
    this.changed = (byte) changed;
  }

  @Override // kotlin.jvm.functions.Function2
  public final Object invoke(Object obj, Object obj2) {
    GridKt.ContentRow(
        this.title,
        this.badge,
        this.modifier,
        this.content,
        (GapComposer) obj,
        Updater.updateChangedFlags(this.changed | 1));
    return Unit.INSTANCE;
  }
}
