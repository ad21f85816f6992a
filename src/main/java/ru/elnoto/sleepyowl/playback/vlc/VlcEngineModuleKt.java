package ru.elnoto.sleepyowl.playback.vlc;

import ru.elnoto.sleepyowl.AppModuleKt$$ExternalSyntheticLambda0;

public abstract class VlcEngineModuleKt {
    public static final org.koin.core.module.Module vlcEngineModule;

    static {
        // Built once at class load. The byte selects which definitions the shared lambda installs
        // into this module.
        AppModuleKt$$ExternalSyntheticLambda0 definitions = new AppModuleKt$$ExternalSyntheticLambda0((byte) 10);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        definitions.invoke(module);
        vlcEngineModule = module;
    }
}
