/*
 * Builds the data-layer Koin module once, at class load, letting a ModuleInitializer fill a fresh
 * Module before storing it in dataModule.
 */
package ru.elnoto.sleepyowl.core.data;

import org.koin.core.module.Module;

import ru.elnoto.sleepyowl.ModuleInitializer;

/** Koin module with the data layer definitions. */
public abstract class DataModuleKt {
    public static final Module dataModule;

    static {
        ModuleInitializer initializer = new ModuleInitializer((byte) 4);
        Module module = new Module();
        initializer.invoke(module);
        dataModule = module;
    }
}
