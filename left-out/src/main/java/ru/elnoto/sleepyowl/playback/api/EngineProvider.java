package ru.elnoto.sleepyowl.playback.api;

import java.io.IOException;

import org.daldano.sdk.model.api.DeviceProfile;
import org.daldano.sdk.model.api.MediaSourceInfo;

/**
 * A playback engine provider: what it can evaluate and how to create an engine.
 */
public interface EngineProvider {
    String getId_IhMnvDI();

    int getPriority();

    String getDisplayName();

    /** Device profile this engine reports for the given device capabilities. */
    DeviceProfile deviceProfile(DeviceCapabilities caps);

    /** This engine's verdict over [source] for [selection] on the given device. */
    Verdict evaluate(MediaSourceInfo source, StreamSelection selection, DeviceCapabilities caps);

    /** Create an engine instance. */
    PlaybackEngine create(DeviceCapabilities caps) throws IOException;
}
