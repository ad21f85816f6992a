/*
 * Kinds of playback quality loss, each with a human-readable label and a numeric weight between 5
 * and 100.
 */
package ru.elnoto.sleepyowl.playback.api;

public enum Loss {
    HDR_LOST(100, "HDR будет потерян"),
    SOFTWARE_DECODE_HEAVY(40, "тяжёлое программное декодирование"),
    SOFTWARE_DECODE(15, "программное декодирование"),
    DV_TO_BASE_LAYER(30, "Dolby Vision → базовый слой"),
    HDR_UNVERIFIED(25, "HDR-вывод не проверен"),
    BROKEN_AUDIO_TIMING(30, "сбивается синхронизация звука"),
    NO_DEINTERLACE(5, "без деинтерлейса в плеере"),
    DVD_COMBING(30, "гребёнка на чересстрочном DVD");

public final String label;
public final byte weight;

private Loss(int weight, String label) {
// Weights are stored as a byte, so each must stay within -128 to 127; getWeight widens the value
// back to int.
this.weight = (byte) weight;
this.label = label;
}

public final int getWeight() {
return this.weight;
}
}
