/*
 * Places a popup relative to its anchor, using an offset read from the supplied function each time
 * layout asks for a position.
 */
package ru.elnoto.sleepyowl.ui.player;

import androidx.compose.foundation.contextmenu.ContextMenuPopupPositionProviderKt;
import androidx.compose.ui.unit.IntOffset;
import androidx.compose.ui.unit.IntRect;
import androidx.compose.ui.unit.LayoutDirection;
import androidx.compose.ui.window.PopupPositionProvider;

import kotlin.jvm.functions.Function0;

public final class TourInfo implements PopupPositionProvider {
    public final Function0 onNextFile;

    // The two string arguments are not used
    public TourInfo(String first, String second, Function0 onNextFile) {
        this.onNextFile = onNextFile;
    }

    public TourInfo(Function0 onNextFile) {
        this.onNextFile = onNextFile;
    }

    @Override
    public long calculatePosition_llwVHH4(IntRect anchorBounds, long windowSize, LayoutDirection layoutDirection, long popupContentSize) {
        // The function must return an IntOffset; x sits in the high 32 bits and y in the low 32
        // bits.
        long packedValue = ((IntOffset) this.onNextFile.invoke()).getPackedValue();
        // Example: anchor left 100 with offset x 10 gives 110, before alignPopupAxis fits it
        // against the popup and window widths and takes the layout direction into account.
        int alignedX = ContextMenuPopupPositionProviderKt.alignPopupAxis(anchorBounds.getLeft() + ((int) (packedValue >> 32)), (int) (popupContentSize >> 32), (int) (windowSize >> 32), layoutDirection == LayoutDirection.Ltr);
        // Vertical alignment always passes true, whatever the layout direction.
        int alignedY = ContextMenuPopupPositionProviderKt.alignPopupAxis(anchorBounds.getTop() + ((int) (packedValue & 4294967295L)), (int) (popupContentSize & 4294967295L), (int) (windowSize & 4294967295L), true);
        return (alignedY & 4294967295L) | (((long) alignedX) << 32);
    }
}
