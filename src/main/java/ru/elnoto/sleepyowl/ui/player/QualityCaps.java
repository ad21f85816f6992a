/*
 * A fixed list of integer pairs, ordered with the largest first value first. Arrays.asList makes
 * the list fixed-size, so add and remove throw.
 */
package ru.elnoto.sleepyowl.ui.player;

import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public abstract class QualityCaps {
    public static final List<Pair<Integer, Integer>> ALL = Arrays.asList(new Pair<>(20000000, 1080), new Pair<>(10000000, 1080), new Pair<>(4000000, 720), new Pair<>(1500000, 480));
}
