package ru.elnoto.sleepyowl.ui;

import ru.elnoto.sleepyowl.AppModuleKt$$ExternalSyntheticLambda0;

public abstract class UiModuleKt {
    public static final org.koin.core.module.Module uiModule;

    static {
        // Built once at class load. The byte selects which definitions go into this module.
        AppModuleKt$$ExternalSyntheticLambda0 definitions = new AppModuleKt$$ExternalSyntheticLambda0((byte) 11);
        org.koin.core.module.Module module = new org.koin.core.module.Module();
        definitions.invoke(module);
        uiModule = module;
    }
}
