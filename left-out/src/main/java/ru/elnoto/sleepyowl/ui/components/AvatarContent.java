/*
 * Keeps the arguments of one avatar call. When invoked with a composer as the first argument, it
 * passes them unchanged to GridKt.Avatar_osbwsH8 so that avatar alone is drawn again. The second
 * argument is ignored and Unit is returned.
 */
package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Recomposition callback that re-invokes the avatar composable with its captured arguments.
 */
public final class AvatarContent implements Function2 {
  public final String imageUrl;
  public final String initials;
  public final float size;
  public final TextStyle textStyle;
  public final Modifier modifier;
  public final String contentDescription;
  public final int changed;
  public final byte defaults;

  public AvatarContent(
      String imageUrl,
      String initials,
      float size,
      TextStyle textStyle,
      Modifier modifier,
      String contentDescription,
      int changed,
      int defaults) {
    this.imageUrl = imageUrl;
    this.initials = initials;
    this.size = size;
    this.textStyle = textStyle;
    this.modifier = modifier;
    this.contentDescription = contentDescription;
    this.changed = changed;
    // The defaults mask is narrowed to a byte, so only its low eight bits are kept. It is widened
    // back to int when passed on.
    this.defaults = (byte) defaults;
  }

  @Override // kotlin.jvm.functions.Function2
  public final Object invoke(Object obj, Object obj2) {
    // OR-ing 1 into the stored flags sets the force bit before updateChangedFlags adjusts them, so
    // the re-run call does not skip even when its arguments are unchanged.
    GridKt.Avatar_osbwsH8(
        this.imageUrl,
        this.initials,
        this.size,
        this.textStyle,
        this.modifier,
        this.contentDescription,
        (GapComposer) obj,
        Updater.updateChangedFlags(this.changed | 1),
        this.defaults);
    return Unit.INSTANCE;
  }
}
