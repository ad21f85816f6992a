package ru.elnoto.sleepyowl.playback.core;

import ru.elnoto.sleepyowl.FeatureModuleInitializer;

public abstract class PlaybackModuleKt {

    public static final org.koin.core.module.Module playbackModule;

    static {
        // Built once when the class initializes; the initializer fills the module's definitions before
        // it is published.
        FeatureModuleInitializer definitions = new FeatureModuleInitializer((byte) 8);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        definitions.invoke(module);
        playbackModule = module;
    }

}
