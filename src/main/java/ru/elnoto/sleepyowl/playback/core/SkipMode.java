/*
 * Three skip modes; declaration order fixes each constant's ordinal.
 */
package ru.elnoto.sleepyowl.playback.core;

public enum SkipMode {
    Button,
    Auto,
    Off;
}
