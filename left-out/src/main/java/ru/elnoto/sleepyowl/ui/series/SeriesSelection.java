/*
 * Keeps the chosen season and episode in two snapshot integer states, so composables that read
 * them update when either changes. It also provides a list-based Saver for restoring a selection.
 */
package ru.elnoto.sleepyowl.ui.series;

import androidx.compose.runtime.ParcelableSnapshotMutableIntState;
import androidx.compose.runtime.saveable.SaverKt;
import androidx.compose.ui.text.SaversKt$$ExternalSyntheticLambda9;

import coil3.request.AndroidRequestService;

public final class SeriesSelection {
    public static final AndroidRequestService Saver = SaverKt.listSaver(new SaversKt$$ExternalSyntheticLambda9((byte) 26),
            new SeriesTrayKt$$ExternalSyntheticLambda3((byte) 18));
    /**
     * No bounds are checked here: any int given to the constructor, negatives included, is stored
     * as it is.
     */
    public final ParcelableSnapshotMutableIntState season$delegate;
    public final ParcelableSnapshotMutableIntState episode$delegate;

    public SeriesSelection(int season, int episode) {
        season$delegate = new ParcelableSnapshotMutableIntState(season);
        episode$delegate = new ParcelableSnapshotMutableIntState(episode);
    }
}
