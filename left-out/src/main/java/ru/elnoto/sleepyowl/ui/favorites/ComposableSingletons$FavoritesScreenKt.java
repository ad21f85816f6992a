/*
 * Holds one composable lambda created once at class load, with key -135558611 and tracking off, so
 * every use shares that instance.
 */
package ru.elnoto.sleepyowl.ui.favorites;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.coroutines.CombinedContext$$ExternalSyntheticLambda1;

public abstract class ComposableSingletons$FavoritesScreenKt {
    public static final ComposableLambdaImpl _lambda$_135558611 = new ComposableLambdaImpl(-135558611, false, new CombinedContext$$ExternalSyntheticLambda1((byte) 20));
}
