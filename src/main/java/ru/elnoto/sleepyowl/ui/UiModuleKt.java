/*
 * Builds a Koin module once, when the class is initialized, by passing a new Module to a
 * FeatureModuleInitializer created with byte 11, and exposes it as uiModule.
 */
package ru.elnoto.sleepyowl.ui;

import ru.elnoto.sleepyowl.FeatureModuleInitializer;

public abstract class UiModuleKt {
    public static final org.koin.core.module.Module uiModule;

    static {
        FeatureModuleInitializer definitions = new FeatureModuleInitializer((byte) 11);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        definitions.invoke(module);
        uiModule = module;
    }
}
