package ru.elnoto.sleepyowl.playback.core;

import androidx.compose.ui.semantics.SemanticsSortKt$special$$inlined$thenBy$1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt__IterablesKt;

import okhttp3.OkHttpClient$$ExternalSyntheticBUOutline0;

import okio.internal.ZipFilesKt$buildIndex$$inlined$sortedBy$1;

import org.daldano.sdk.model.api.MediaSourceInfo;
import org.slf4j.event.Level$EnumUnboxingLocalUtility;

import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities;
import ru.elnoto.sleepyowl.playback.api.EngineId;
import ru.elnoto.sleepyowl.playback.api.EngineProvider;
import ru.elnoto.sleepyowl.playback.api.Loss;
import ru.elnoto.sleepyowl.playback.api.StreamSelection;
import ru.elnoto.sleepyowl.playback.api.Verdict;
import ru.elnoto.sleepyowl.playback.api.Verdict$Degraded;

/**
 * Ranks the available [EngineProvider]s for a source. Ranks ALL providers, each with its verdict.
 */
public final class EngineSelector {

    public final ArrayList providers;

    public EngineSelector(ArrayList providers) {
        this.providers = providers;
    }

    /**
     * Returns the first provider, in registration order, whose id equals [id]; a later provider
     * with the same id is never returned. With no match, the helper gets the no-element message,
     * and null is returned only if that helper returns.
     */
    public final EngineProvider provider_z9hdHAg(String id) {
        Object obj;
        id.getClass();
        Iterator iterator = this.providers.iterator();
        while (true) {
            if (iterator.hasNext()) {
                obj = iterator.next();
                if (EngineId.equals_impl0(((EngineProvider) obj).getId_IhMnvDI(), id)) {
                    break;
                }
            } else {
                OkHttpClient$$ExternalSyntheticBUOutline0.m("Collection contains no element matching the predicate.");
                obj = null;
                break;
            }
        }
        return (EngineProvider) obj;
    }

    /**
     * Every provider's verdict, sorted; the sort is stable, so equal providers keep registration order.
     */
    public final List rank(MediaSourceInfo source, StreamSelection active, DeviceCapabilities device) {
        ArrayList evaluations;
        source.getClass();
        device.getClass();
        // Every provider is evaluated once per call, even ones that end up last; [active] is not
        // null-checked here.
        evaluations = new ArrayList(CollectionsKt__IterablesKt.collectionSizeOrDefault(providers, 10));
        Iterator iterator = providers.iterator();
        while (iterator.hasNext()) {
            EngineProvider provider = (EngineProvider) iterator.next();
            evaluations.add(new RankedEngine(provider, provider.evaluate(source, active, device)));
        }
        ZipFilesKt$buildIndex$$inlined$sortedBy$1 by = new ZipFilesKt$buildIndex$$inlined$sortedBy$1(this);
        return CollectionsKt.sortedWith(evaluations, new SemanticsSortKt$special$$inlined$thenBy$1(by, (byte) 5));
    }

    /**
     * A degraded verdict with no losses scores 0, the same as kind 0. Losses come from a set, so a
     * duplicate loss counts once.
     */
    public static int score(Verdict verdict) {
        int score;
        verdict.getClass();
        // Verdict kind: 0 scores 0, 1 (degraded) sums its loss weights, 2 scores 10000.
        int kind = Level$EnumUnboxingLocalUtility.switchDispatch(verdict);
        if (kind == 0) {
            score = 0;
        } else if (kind == 1) {
            Iterator iterator = ((Verdict$Degraded) verdict).getLosses().iterator();
            int total = 0;
            while (iterator.hasNext()) {
                total += ((Loss) iterator.next()).getWeight();
            }
            score = total;
        } else if (kind == 2) {
            score = 10000;
        } else {
            OkHttpClient$$ExternalSyntheticBUOutline0.m$2();
            score = 0;
        }
        return score;
    }
}
