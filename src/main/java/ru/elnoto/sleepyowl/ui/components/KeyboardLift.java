package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.runtime.MutableFloatState;
import androidx.compose.runtime.PrimitiveSnapshotStateKt;

/**
 * Holds the offset by which content is lifted while the on-screen keyboard is shown.
 */
public final class KeyboardLift {

  /**
   * Snapshot state, so composables reading it recompose when it changes; 0 means no lift.
   */
  private final MutableFloatState offset = PrimitiveSnapshotStateKt.mutableFloatStateOf(0.0f);

  public final float getOffset() {
    return this.offset.getFloatValue();
  }

  public final void setOffset(float value) {
    this.offset.setFloatValue(value);
  }
}
