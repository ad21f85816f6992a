/*
 * Subtitle handling modes, declared from Default through None.
 */
package ru.elnoto.sleepyowl.core.data;

public enum SubtitleMode {
    Default,
    Always,
    OnlyForced,
    Smart,
    None;

    SubtitleMode() {
    }

}
