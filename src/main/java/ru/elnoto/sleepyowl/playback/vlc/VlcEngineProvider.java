/*
 * Provides the engine with id "vlc" and priority 10. It creates VlcEngine instances from the
 * context, an OkHttpClient fetched from Koin and the device capabilities. evaluate inspects the
 * source's video stream to decide whether hardware decoding applies, how heavy software decoding
 * would be and which HDR handling is lost. It returns Direct when it records no losses, otherwise
 * Degraded, with the codec names of software-decoded streams as notes.
 */
package ru.elnoto.sleepyowl.playback.vlc;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;

import org.jellyfin.sdk.model.api.DeviceProfile;
import org.jellyfin.sdk.model.api.MediaSourceInfo;
import org.jellyfin.sdk.model.api.MediaStream;
import org.jellyfin.sdk.model.api.VideoRange;
import org.jellyfin.sdk.model.api.VideoRangeType;
import org.koin.java.KoinJavaComponent;

import ru.elnoto.sleepyowl.playback.api.Codecs;
import ru.elnoto.sleepyowl.playback.api.DeviceCapabilities;
import ru.elnoto.sleepyowl.playback.api.EngineId;
import ru.elnoto.sleepyowl.playback.api.EngineProvider;
import ru.elnoto.sleepyowl.playback.api.Loss;
import ru.elnoto.sleepyowl.playback.api.MediaSourceExtKt;
import ru.elnoto.sleepyowl.playback.api.PlaybackEngine;
import ru.elnoto.sleepyowl.playback.api.StreamSelection;
import ru.elnoto.sleepyowl.playback.api.Verdict;

public final class VlcEngineProvider implements EngineProvider {
    public final Context context;
    public final Lazy<OkHttpClient> httpClient$delegate;

    public VlcEngineProvider(Context context) {
        this.context = context;
        // The Koin lookup runs on the first create call, and that client is reused for every later
        // engine.
        this.httpClient$delegate = LazyKt.lazy(() -> KoinJavaComponent.get(OkHttpClient.class));
    }

    @Override
    public final EngineId getId() {
        return new EngineId("vlc");
    }

    @Override
    public final String getDisplayName() {
        return "VLC";
    }

    @Override
    public final PlaybackEngine create(DeviceCapabilities deviceCapabilities) throws IOException {
        return new VlcEngine(this.context, this.httpClient$delegate.getValue(), deviceCapabilities);
    }

    @Override
    public final DeviceProfile deviceProfile(DeviceCapabilities deviceCapabilities) {
        // The capabilities are ignored, so every call returns the same profile builder's result.
        return VlcDeviceProfileKt.vlcDeviceProfile();
    }

    @Override
    public final int getPriority() {
        return 10;
    }

    @Override
    public final Verdict evaluate(MediaSourceInfo mediaSourceInfo, StreamSelection streamSelection, DeviceCapabilities deviceCapabilities) {
        // Insertion-ordered set, so adding the same loss twice leaves one entry.
        LinkedHashSet<Loss> losses = new LinkedHashSet<>();
        ArrayList<String> notes = new ArrayList<>();
        MediaStream videoStream = MediaSourceExtKt.getVideoStream(mediaSourceInfo);
        if (videoStream != null) {
            String videoMime = Codecs.videoMime(videoStream.getCodec());
            boolean hardware = false;
            // Hardware needs a known MIME type and device support at this size. For h264 it also
            // needs a bit depth of at most 8, and a missing bit depth counts as 8.
            if (videoMime != null && deviceCapabilities.hasHardwareVideo(videoMime, videoStream.getWidth(), videoStream.getHeight())) {
                if (StringsKt.equals(videoStream.getCodec(), "h264", true)) {
                    Integer bitDepth = videoStream.getBitDepth();
                    if ((bitDepth != null ? bitDepth.intValue() : 8) > 8) {
                        hardware = false;
                    } else {
                        hardware = true;
                    }
                } else {
                    hardware = true;
                }
            }
            int maxPixels = 2088960;
            boolean hardwareFits;
            if (!hardware) {
                hardwareFits = false;
            } else {
                Integer width = videoStream.getWidth();
                int widthValue = width != null ? width.intValue() : 0;
                Integer height = videoStream.getHeight();
                // A missing width or height counts as 0, so the product is 0 and hardware still
                // fits.
                if ((widthValue * (height != null ? height.intValue() : 0)) > maxPixels) {
                    hardwareFits = false;
                } else {
                    hardwareFits = true;
                }
            }
            if (!hardwareFits) {
                Integer width = videoStream.getWidth();
                int widthValue = width != null ? width.intValue() : 0;
                Integer height = videoStream.getHeight();
                int heightValue = height != null ? height.intValue() : 0;
                int pixels = widthValue * heightValue;
                Float frameRate = videoStream.getRealFrameRate();
                // The real frame rate is used first, then the average, and 0 when both are
                // missing.
                if (frameRate == null) {
                    frameRate = videoStream.getAverageFrameRate();
                }
                float fps = frameRate != null ? frameRate.floatValue() : 0.0f;
                // Interlaced streams are decoded at twice the field rate.
                float decodeRate = fps * (videoStream.isInterlaced() ? 2 : 1);
                Loss loss;
                if (pixels <= maxPixels) {
                    Integer bitDepth = videoStream.getBitDepth();
                    // Plain software decoding needs a bit depth of at most 8 and either a rate of
                    // at most 31 or a pixel rate of at most 4.608E07. For example, 1280×720 at 50
                    // fps gives 921600 × 50 = 4.608E07, which is not above the limit, so it stays
                    // plain. 1920×1080 interlaced at 25 gives a rate of 50 and 1.0368E08, which is
                    // heavy.
                    if ((bitDepth != null ? bitDepth.intValue() : 8) <= 8 && (!(decodeRate > 31.0f) || !(pixels * decodeRate > 4.608E07f))) {
                        loss = Loss.SOFTWARE_DECODE;
                    } else {
                        loss = Loss.SOFTWARE_DECODE_HEAVY;
                    }
                } else {
                    loss = Loss.SOFTWARE_DECODE_HEAVY;
                }
                losses.add(loss);
                String codec = videoStream.getCodec();
                if (codec == null) {
                    codec = "";
                }
                // An empty string stands in for a missing codec, so notes gains one entry for each
                // software-decoded stream.
                notes.add(codec);
            }
            // The prefix test is case-sensitive on the range type's serial name.
            boolean dolbyVision = StringsKt.startsWith(videoStream.getVideoRangeType().getSerialName(), "DOVI", false);
            if (dolbyVision) {
                losses.add(Loss.DV_TO_BASE_LAYER);
            } else if (videoStream.getVideoRange() == VideoRange.HDR) {
                // HDR counts as unverified only when hardware decoding fits, and as lost
                // otherwise.
                losses.add(hardwareFits ? Loss.HDR_UNVERIFIED : Loss.HDR_LOST);
            }
            // An exact DOVI range type also records HDR_LOST, in addition to any base-layer loss
            // above.
            if (videoStream.getVideoRangeType() == VideoRangeType.DOVI) {
                losses.add(Loss.HDR_LOST);
            }
        }
        // A source with no video stream records nothing and gets Direct with empty notes.
        if (losses.isEmpty()) {
            return new Verdict.Direct(notes);
        }
        return new Verdict.Degraded(losses, notes);
    }
}
