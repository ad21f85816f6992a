/*
 * Gives one cached DataStore per name, created on first request.
 */
package ru.elnoto.sleepyowl.core.common;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kotlin.jvm.internal.Intrinsics;

/** Mutable name → store map; `get` computes lazily, so new categories need no registration. */
public final class PreferenceStores {
    public final AppDirs dirs;
    public final ConcurrentHashMap stores;

    public PreferenceStores(AppDirs dirs) {
        Intrinsics.checkNotNullParameter(dirs, "dirs");
        this.dirs = dirs;
        this.stores = new ConcurrentHashMap();
    }

    public final DataStore<Preferences> get(String name) {
        // A fresh factory bound to dirs and name is built on every call, even when the store for
        // that name already exists.
        Function factory = (new StoreFactory(this.dirs, name))::invoke;
        Intrinsics.checkNotNull(factory);
        // ConcurrentHashMap applies the factory at most once per key, so concurrent first calls
        // share one store; a null name throws.
        Object computeIfAbsent = this.stores.computeIfAbsent(name, factory);
        Intrinsics.checkNotNullExpressionValue(computeIfAbsent, "computeIfAbsent(...)");
        return (DataStore<Preferences>) computeIfAbsent;
    }
}
