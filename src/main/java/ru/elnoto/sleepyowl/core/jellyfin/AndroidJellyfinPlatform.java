package ru.elnoto.sleepyowl.core.jellyfin;

import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

/** Android platform values for the Jellyfin client: context and device model. */
public final class AndroidJellyfinPlatform {
    public final Context context;
    public final String deviceName;

    public AndroidJellyfinPlatform(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // Manufacturer and model only, without the Android release that AndroidUiPlatform's device
        // string appends.
        this.deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    }

}
