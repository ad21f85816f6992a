package ru.elnoto.sleepyowl.ui.player;

import java.util.List;

import kotlin.Pair;
import kotlin.ResultKt;

public abstract class QualityCaps {
    /**
     * Entries run from the largest first value down, and two share 1080.
     */
    public static final List ALL = ResultKt.listOf(new Pair[]{new Pair(20000000, 1080), new Pair(10000000, 1080), new Pair(4000000, 720), new Pair(1500000, 480)});
}
