package ru.elnoto.sleepyowl.playback.exo;

import ru.elnoto.sleepyowl.AppModuleKt$$ExternalSyntheticLambda0;

public abstract class ExoEngineModuleKt {

    public static final org.koin.core.module.Module exoEngineModule;

    static {
        // Built once when the class initializes; the lambda fills the module's definitions before
        // it is published.
        AppModuleKt$$ExternalSyntheticLambda0 lambda = new AppModuleKt$$ExternalSyntheticLambda0((byte) 9);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        lambda.invoke(module);
        exoEngineModule = module;
    }

}
