/*
 * Holds one composable lambda for the search screen. It is created once when the class initializes
 * and then shared, so it is not rebuilt on each recomposition.
 */
package ru.elnoto.sleepyowl.ui.search;

import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.text.SaversKt$$ExternalSyntheticLambda9;

public abstract class ComposableSingletons$SearchScreenKt {
    public static final ComposableLambdaImpl _lambda$_352308768;

    static {
        SaversKt$$ExternalSyntheticLambda9 content = new SaversKt$$ExternalSyntheticLambda9((byte) 23);
        _lambda$_352308768 = new ComposableLambdaImpl(-352308768, false, content);
    }
}
