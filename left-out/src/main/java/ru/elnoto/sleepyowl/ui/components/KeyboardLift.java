package ru.elnoto.sleepyowl.ui.components;

import androidx.compose.runtime.ParcelableSnapshotMutableFloatState;

/**
 * Holds the offset by which content is lifted while the on-screen keyboard is shown.
 */
public final class KeyboardLift {

  /**
   * Snapshot state, so composables reading it recompose when it changes; 0 means no lift.
   */
  public final ParcelableSnapshotMutableFloatState offset = new ParcelableSnapshotMutableFloatState(0.0f);
}
