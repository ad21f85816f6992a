/*
 * Computes the device's DeviceCapabilities lazily: the constructor wraps a lambda holding this
 * probe in a SynchronizedLazyImpl, and getCapabilities forces it. The first successful call runs
 * the initializer, concurrent callers wait for that result, and later calls return the stored
 * value, cast to DeviceCapabilities.
 */
package ru.elnoto.sleepyowl.playback.core;

import android.content.Context;

import kotlin.SynchronizedLazyImpl;

import org.daldano.sdk.Jellyfin$$ExternalSyntheticLambda0;

import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities;

/**
 * Probes the device's [DeviceCapabilities] lazily, once, on first access.
 */
public final class AndroidCapabilitiesProbe {

    public final Context context;

    public final SynchronizedLazyImpl capabilities$delegate;

    public AndroidCapabilitiesProbe(Context context) {
        context.getClass();
        this.context = context;
        Jellyfin$$ExternalSyntheticLambda0 lambda = new Jellyfin$$ExternalSyntheticLambda0(this, (byte) 8);
        this.capabilities$delegate = new SynchronizedLazyImpl(lambda);
    }

    public final DeviceCapabilities getCapabilities() {
        return (DeviceCapabilities) this.capabilities$delegate.getValue();
    }
}
