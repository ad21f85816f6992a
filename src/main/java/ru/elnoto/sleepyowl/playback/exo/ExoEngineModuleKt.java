package ru.elnoto.sleepyowl.playback.exo;

import ru.elnoto.sleepyowl.FeatureModuleInitializer;

public abstract class ExoEngineModuleKt {

    public static final org.koin.core.module.Module exoEngineModule;

    static {
        // Built once when the class initializes; the initializer fills the module's definitions before
        // it is published.
        FeatureModuleInitializer definitions = new FeatureModuleInitializer((byte) 9);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        definitions.invoke(module);
        exoEngineModule = module;
    }

}
