package ru.elnoto.sleepyowl.playback.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import org.jellyfin.sdk.model.api.MediaSourceInfo;

import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities;
import ru.elnoto.sleepyowl.playback.api.EngineId;
import ru.elnoto.sleepyowl.playback.api.EngineProvider;
import ru.elnoto.sleepyowl.playback.api.Loss;
import ru.elnoto.sleepyowl.playback.api.StreamSelection;
import ru.elnoto.sleepyowl.playback.api.Verdict;
import ru.elnoto.sleepyowl.playback.api.Verdict.Degraded;

/**
 * Ranks the available [EngineProvider]s for a source. Ranks ALL providers, each with its verdict.
 */
public final class EngineSelector {

    public final ArrayList<EngineProvider> providers;

    public EngineSelector(ArrayList<EngineProvider> providers) {
        this.providers = providers;
    }

    /**
     * Returns the first provider, in registration order, whose id equals [id]; a later provider
     * with the same id is never returned. With no match, NoSuchElementException is thrown.
     */
    public final EngineProvider provider(EngineId id) {
        EngineProvider provider;
        id.getClass();
        Iterator<EngineProvider> iterator = this.providers.iterator();
        while (true) {
            if (iterator.hasNext()) {
                provider = iterator.next();
                if (provider.getId().equals(id)) {
                    break;
                }
            } else {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
        }
        return provider;
    }

    /**
     * Every provider's verdict, sorted; the sort is stable, so equal providers keep registration order.
     */
    public final List<RankedEngine> rank(MediaSourceInfo source, StreamSelection active, DeviceCapabilities device) {
        ArrayList<RankedEngine> evaluations;
        source.getClass();
        device.getClass();
        // Every provider is evaluated once per call, even ones that end up last; [active] is not
        // null-checked here.
        evaluations = new ArrayList<>(providers.size());
        Iterator<EngineProvider> iterator = providers.iterator();
        while (iterator.hasNext()) {
            EngineProvider provider = iterator.next();
            evaluations.add(new RankedEngine(provider, provider.evaluate(source, active, device)));
        }
        Comparator<RankedEngine> by = Comparator.comparingInt(ranked -> score(ranked.getVerdict()));
        return CollectionsKt.sortedWith(evaluations, by.thenComparingInt(ranked -> ranked.getProvider().getPriority()));
    }

    /**
     * A degraded verdict with no losses scores 0, the same as kind 0. Losses come from a set, so a
     * duplicate loss counts once.
     */
    public static int score(Verdict verdict) {
        int score;
        verdict.getClass();
        // Verdict kind: 0 scores 0, 1 (degraded) sums its loss weights, 2 scores 10000.
        int kind = verdict instanceof Verdict.Direct ? 0 : verdict instanceof Degraded ? 1 : verdict instanceof Verdict.No ? 2 : -1;
        if (kind == 0) {
            score = 0;
        } else if (kind == 1) {
            Iterator<Loss> iterator = ((Degraded) verdict).getLosses().iterator();
            int total = 0;
            while (iterator.hasNext()) {
                total += iterator.next().getWeight();
            }
            score = total;
        } else if (kind == 2) {
            score = 10000;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return score;
    }
}
