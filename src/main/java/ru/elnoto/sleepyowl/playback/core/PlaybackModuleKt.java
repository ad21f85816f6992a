package ru.elnoto.sleepyowl.playback.core;

import ru.elnoto.sleepyowl.AppModuleKt$$ExternalSyntheticLambda0;

public abstract class PlaybackModuleKt {

    public static final org.koin.core.module.Module playbackModule;

    static {
        // Built once when the class initializes; the lambda fills the module's definitions before
        // it is published.
        AppModuleKt$$ExternalSyntheticLambda0 lambda = new AppModuleKt$$ExternalSyntheticLambda0((byte) 8);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        lambda.invoke(module);
        playbackModule = module;
    }

}
