package ru.elnoto.sleepyowl;

import android.content.Context;
import android.os.Build;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

/** Android-specific UI values: display density, app version and device description. */
public final class AndroidUiPlatform {
    public final Lazy<Boolean> tourAvailable$delegate;
    public final String device;
    public final float density;
    public final String version;

    public AndroidUiPlatform(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        // Density is read once at construction, so later display changes are not reflected in this
        // value.
        this.density = appContext.getResources().getDisplayMetrics().density;
        this.version = "0.1.0 (1000) · release";
        // Built once from Build fields: manufacturer, model, then the Android release after a
        // middle dot.
        this.device = Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE;
        // Computed on first access only, under a lock, and cached afterwards.
        this.tourAvailable$delegate = LazyKt.lazy(() -> !"user".equals(Build.TYPE));
    }

    /** The debug tour is offered on development builds of the platform only, not on user builds. */
    public final boolean getTourAvailable() {
        return this.tourAvailable$delegate.getValue();
    }
}
