/*
 * Captures every argument of a DebugText call when it is built, and on each invoke passes them,
 * together with the supplied composer, to WebSocketProtocol.DebugText_wh7dxFo. Each invoke makes
 * the same call again with the same captured values.
 */
package ru.elnoto.sleepyowl.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.font.FontFamily;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import okhttp3.internal.ws.WebSocketProtocol;

public final class DebugTextKt$$ExternalSyntheticLambda0 implements Function2 {
    public final /* synthetic */ String text;
    public final /* synthetic */ Modifier modifier;
    public final /* synthetic */ long firstLong;
    public final /* synthetic */ long secondLong;
    public final /* synthetic */ FontFamily fontFamily;
    public final /* synthetic */ long thirdLong;
    public final /* synthetic */ int intValue;
    public final /* synthetic */ short flagsA;
    public final /* synthetic */ short flagsB;
    /**
     * Full int copies of both flags. The call in invoke reads these rather than the short fields.
     */
    private final int fullFlagsA;
    private final int fullFlagsB;

    public DebugTextKt$$ExternalSyntheticLambda0(String text, Modifier modifier, long firstLong, long secondLong, FontFamily fontFamily, long thirdLong, int intValue, int flagsA, int flagsB) {
        this.text = text;
        this.modifier = modifier;
        this.firstLong = firstLong;
        this.secondLong = secondLong;
        this.fontFamily = fontFamily;
        this.thirdLong = thirdLong;
        this.intValue = intValue;
        // The flags are narrowed to short, so bits above 16 are dropped there; the full values are kept for the call.
        this.flagsA = (short) flagsA;
        this.flagsB = (short) flagsB;
        this.fullFlagsA = flagsA;
        this.fullFlagsB = flagsB;
    }

    @Override
    public final Object invoke(Object composerArg, Object changed) {
        GapComposer composer = (GapComposer) composerArg;
        ((Integer) changed).getClass();
        // Bit 1 is ORed into the first flags before they go through Updater.updateChangedFlags.
        // The second flags are passed on unchanged.
        int updateChangedFlags = Updater.updateChangedFlags(this.fullFlagsA | 1);
        WebSocketProtocol.DebugText_wh7dxFo(this.text, this.modifier, this.firstLong, this.secondLong, this.fontFamily, this.thirdLong, this.intValue, composer, updateChangedFlags, this.fullFlagsB);
        return Unit.INSTANCE;
    }
}
