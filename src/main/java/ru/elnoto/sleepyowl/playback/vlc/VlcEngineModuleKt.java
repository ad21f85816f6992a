/*
 * Builds a Koin module once, when the class is initialized, by passing a new Module to a
 * FeatureModuleInitializer created with byte 10, and exposes it as vlcEngineModule.
 */
package ru.elnoto.sleepyowl.playback.vlc;

import ru.elnoto.sleepyowl.FeatureModuleInitializer;

public abstract class VlcEngineModuleKt {
    public static final org.koin.core.module.Module vlcEngineModule;

    static {
        FeatureModuleInitializer definitions = new FeatureModuleInitializer((byte) 10);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        definitions.invoke(module);
        vlcEngineModule = module;
    }
}
