/*
 * Builds the Jellyfin Koin module once, at class load: a ModuleInitializer fills a fresh Module,
 * which is then stored in jellyfinModule.
 */
package ru.elnoto.sleepyowl.core.jellyfin;

import org.koin.core.module.Module;

import ru.elnoto.sleepyowl.ModuleInitializer;

public abstract class JellyfinModuleKt {
    /** Koin module with the Jellyfin network layer definitions. */
    public static final Module jellyfinModule;

    static {
        ModuleInitializer initializer = new ModuleInitializer((byte) 7);
        Module module = new Module();
        initializer.invoke(module);
        jellyfinModule = module;
    }
}
